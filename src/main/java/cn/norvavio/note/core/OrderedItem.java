/*
 * An ordered-list block that holds an in-memory number. The number starts at 1 and appears only in
 * toString, so 3 gives "3.". Both serializers write the fixed prefix "0. " whatever the number is,
 * which is the shape ZERO_PREFIX_PATTERN matches.
 */
package cn.norvavio.note.core;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.regex.Pattern;

public class OrderedItem extends Block {
    public static final Pattern ZERO_PREFIX_PATTERN = Pattern.compile("((0+)\\. )");
    private int number = 1;

    @Override
    public int getType() {
        return 4;
    }

    @Override
    void writeTo(BufferedOutputStream bufferedOutputStream) throws IOException {
        bufferedOutputStream.write("0. ".getBytes());
    }

    @Override
    void appendTo(StringBuilder sb) {
        sb.append("0. ");
    }

    public int getNumber() {
        return this.number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    @Override
    public String toString() {
        return this.number + ".";
    }
}
