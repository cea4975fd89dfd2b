/*
 * Declares a Bean Validation group sequence that checks SequenceStepGroup constraints before
 * Default ones.
 */
package com.torronix.ratpack.validation;

import javax.validation.GroupSequence;
import javax.validation.groups.Default;

/**
 * Default constraints are checked only when every SequenceStepGroup constraint passes.
 */
@GroupSequence({ValidationGroupSequence.SequenceStepGroup.class, Default.class})
public interface ValidationGroupSequence {
    interface SequenceStepGroup {}
}
