package io.meltedor.plugin.stamp.api;

/**
 * One entry of a batch request: an instruction, or a change to one, under the batch's key.
 */
public class CaptionInstructionMessage extends CaptionInstruction {
}
