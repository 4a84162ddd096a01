/*
 * Callback that is handed an InputStream to read and may fail with an IOException.
 */
package net.taldatec.transaction;

import java.io.IOException;
import java.io.InputStream;

public interface IInputStreamProcessor {

	void processStream(InputStream in) throws IOException;
}
