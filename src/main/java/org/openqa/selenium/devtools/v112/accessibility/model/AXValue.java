/*
 * Holds one accessibility property value in final fields: a required type, and optional value,
 * related nodes and sources. The private fromJson reads it key by key from a JsonInput object.
 */
package org.openqa.selenium.devtools.v112.accessibility.model;

import com.google.common.reflect.TypeToken;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.openqa.selenium.json.JsonInput;

public class AXValue {

  private final AXValueType type;
  private final Optional<Object> value;
  private final Optional<java.util.List<AXRelatedNode>> relatedNodes;
  private final Optional<java.util.List<AXValueSource>> sources;

  public AXValue(
    AXValueType type,
    Optional<Object> value,
    Optional<java.util.List<AXRelatedNode>> relatedNodes,
    Optional<java.util.List<AXValueSource>> sources) {
    // A null type fails here with "type is required", so JSON without a "type" key cannot produce
    // an instance.
    this.type = Objects.requireNonNull(type, "type is required");
    this.value = value;
    this.relatedNodes = relatedNodes;
    this.sources = sources;
  }

  /**
   * @return The type of this value.
   */

  public AXValueType getType() {
    return type;
  }

  /**
   * @return The computed value of this property.
   */

  public Optional<Object> getValue() {
    return value;
  }

  public Optional<java.util.List<AXRelatedNode>> getRelatedNodes() {
    return relatedNodes;
  }

  public Optional<java.util.List<AXValueSource>> getSources() {
    return sources;
  }

  private static AXValue fromJson(JsonInput input) {
    // Starts as null and only the "type" key sets it, which leaves the constructor's null check as
    // the sole guard.
    AXValueType type = null;
    Optional<Object> value = Optional.empty();
    Optional<java.util.List<AXRelatedNode>> relatedNodes = Optional.empty();
    Optional<java.util.List<AXValueSource>> sources = Optional.empty();

    input.beginObject();
    while (input.hasNext()) {
      switch(input.nextName()) {
        case "type":
          type = input.read(AXValueType.class);
          break;

        case "value":
          // Optional.ofNullable turns a JSON null into an empty Optional rather than an Optional
          // holding null.
          value = Optional.ofNullable(input.read(Object.class));
          break;

        case "relatedNodes":
          // The anonymous TypeToken keeps the generic element type, so the list entries are read
          // as AXRelatedNode objects.
          relatedNodes = Optional.ofNullable(input.read(new TypeToken<java.util.List<AXRelatedNode>>() {}.getType()));
          break;

        case "sources":
          sources = Optional.ofNullable(input.read(new TypeToken<java.util.List<AXValueSource>>() {}.getType()));
          break;

        // Keys not listed above are skipped, so extra fields do not stop parsing.
        default:
          input.skipValue();
          break;      }
    }
    input.endObject();

    return new AXValue(
      type,
      value,
      relatedNodes,
      sources);
  }
}
