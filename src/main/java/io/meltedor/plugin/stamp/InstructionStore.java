package io.meltedor.plugin.stamp;

import io.meltedor.plugin.stamp.api.CaptionInstruction;

import java.util.Optional;
import java.util.Set;

/**
 * The instructions waiting for their start and the active ones, by id.
 */
public interface InstructionStore {

	Set<CaptionInstruction> getActiveInstructionsCopy();

	Set<CaptionInstruction> getInstructionPoolCopy();

	Optional<CaptionInstruction> getInstruction(String id);

	boolean updateInstruction(String id, CaptionInstruction delta);

	boolean removeInstruction(String id);

	void removeAllInstructions();
}
