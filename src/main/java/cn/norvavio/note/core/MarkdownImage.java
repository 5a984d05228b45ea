/*
 * Converts between one markdown image line that ends in a size block and an image value, and
 * writes that value back as text. Parse reads the form that format writes when both sizes are
 * positive.
 */
package cn.norvavio.note.core;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ![alt text](img path){w:100;h:100}
 */
public class MarkdownImage implements Cloneable {
	/**
	 * Matches whole text only. Greedy groups let a later bracket or parenthesis extend the alt
	 * text or url. The size block is required, so text without it parses to null.
	 */
	private static final Pattern pattern = Pattern
			.compile("!\\[(.*)\\] *\\((.*)\\)\\{w:([0-9]+);h:([0-9]+)\\}");

	private String altText;
	private String url;
	private int width;
	private int height;

	public static MarkdownImage parse(String text) {
		MarkdownImage image = null;
		if (text != null) {
			Matcher matcher = MarkdownImage.pattern.matcher(text);
			if (matcher.matches()) {
				String altText = matcher.group(1);
				String url = matcher.group(2);
				// Digit-only groups always convert, but a number beyond int range throws
				// NumberFormatException.
				int width = Integer.valueOf(matcher.group(3));
				int height = Integer.valueOf(matcher.group(4));
				image = new MarkdownImage(altText, url, width, height);
			}
		}
		return image;
	}

	public static String format(String altText, String url, int width, int height) {
		StringBuilder builder = new StringBuilder();
		builder.append("![");
		builder.append(altText != null ? altText : "");
		builder.append("](");
		builder.append(url != null ? url : "");
		builder.append(")");
		// With width 100 and height 0 this gives "![a](p)", which parse then returns as null.
		if (width > 0 && height > 0) {
			builder.append("{w:");
			builder.append(width);
			builder.append(";h:");
			builder.append(height);
			builder.append("}");
		}
		return builder.toString();
	}

	public MarkdownImage(String altText, String url, int width, int height) {
		this.altText = altText;
		this.url = url;
		this.width = width;
		this.height = height;
	}

	public String getUrl() {
		return url;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	void write(BufferedOutputStream stream) throws IOException {
		// getBytes uses the platform default charset.
		stream.write(format(altText, url, width, height).getBytes());
		stream.write('\n');
	}

	void appendTo(StringBuilder builder) {
		builder.append(format(altText, url, width, height));
		builder.append("\n");
	}

	@Override
	public String toString() {
		return format(altText, url, width, height);
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

}
