/*
 * Singleton block of type 0 that writes nothing, appends nothing and prints as empty; the private
 * constructor leaves INSTANCE as the only instance.
 */
package cn.norvavio.note.core;

import java.io.BufferedOutputStream;
import java.io.IOException;

public class EmptyBlock extends Block {
	public static EmptyBlock INSTANCE = new EmptyBlock();

	private EmptyBlock() {
	}

	@Override
	void appendTo(StringBuilder ret) {
	}

	@Override
	void writeTo(BufferedOutputStream out) throws IOException {
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public String toString() {
		return "";
	}
}
