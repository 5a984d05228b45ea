/*
 * Abstract base for blocks that report a numeric type, write to a byte stream and append text;
 * clone is Object's shallow copy.
 */
package cn.norvavio.note.core;

import java.io.BufferedOutputStream;
import java.io.IOException;

public abstract class Block implements Cloneable {
	public abstract int getType();

	abstract void writeTo(BufferedOutputStream out) throws IOException;

	abstract void appendTo(StringBuilder ret);

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Style types 3, 4 and 5 count as block styles; deleteBackspace clears these before it merges
	 * any lines.
	 */
	public static boolean isBlockStyleType(int styleType) {
		return styleType == 3 || styleType == 4 || styleType == 5;
	}
}
