/*
 * Contract for sending typed form data asynchronously; NOOP completes without sending anything.
 */
package com.torronix.ratpack.usertracking.pardot;

import ratpack.exec.Operation;

public interface FormSubmitter {

    FormSubmitter NOOP = (type, data) -> Operation.noop();

    Operation submit(FormType formType, Object formData);

}
