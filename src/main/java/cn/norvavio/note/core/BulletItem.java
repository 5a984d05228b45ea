/*
 * A single shared bullet-list block, reachable only through INSTANCE because the constructor is
 * private. Both serializers emit the Markdown prefix "* ", while toString shows a bullet glyph
 * instead.
 */
package cn.norvavio.note.core;

import java.io.BufferedOutputStream;
import java.io.IOException;

public class BulletItem extends Block {
    public static final BulletItem INSTANCE = new BulletItem();

    private BulletItem() {
    }

    @Override
    public int getType() {
        return 5;
    }

    @Override
    void writeTo(BufferedOutputStream bufferedOutputStream) throws IOException {
        bufferedOutputStream.write("* ".getBytes());
    }

    @Override
    void appendTo(StringBuilder sb) {
        sb.append("* ");
    }

    @Override
    public String toString() {
        return "\u2022";
    }
}
