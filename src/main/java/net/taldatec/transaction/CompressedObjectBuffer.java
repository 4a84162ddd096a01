/*
 * Serializes a list of objects through a deflate stream into one byte array and restores them
 * later in the same order. The count is written first, and getObjects reads exactly that many,
 * appending them to the caller's vector.
 */
package net.taldatec.transaction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Mehrere Objekte, deflated in einem Puffer übertragen.
 */
public class CompressedObjectBuffer implements Serializable {

	private static final long serialVersionUID = 1L;

	private byte[] buf;

	public CompressedObjectBuffer(Vector<Serializable> objects) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ObjectOutputStream oout = new ObjectOutputStream(new DeflaterOutputStream(bout));
		oout.writeInt(objects.size());
		for (Serializable o : objects)
			oout.writeUnshared(o);
		// Closing before toByteArray finishes the deflate stream; without it the array would lack
		// the last compressed bytes.
		oout.close();
		buf = bout.toByteArray();
	}

	/**
	 * Fügt die Objekte des Puffers an objects an.
	 */
	public void getObjects(Vector<Serializable> objects) throws IOException, ClassNotFoundException {
		ObjectInputStream oin = new ObjectInputStream(new InflaterInputStream(new ByteArrayInputStream(buf)));
		try {
			for (int n = oin.readInt(); n > 0; n--)
				objects.add((Serializable) oin.readUnshared());
		}
		finally {
			oin.close();
		}
	}
}
