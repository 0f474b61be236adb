// Stand-in for the common library's streaming JSON array writer.
package com.nimbusds.common.json;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.function.Consumer;

import net.minidev.json.JSONAware;

public class JSONArrayWriter<T extends JSONAware> implements Consumer<T> {

	private final Writer writer;

	private boolean first = true;

	public JSONArrayWriter(final Writer writer) {
		this.writer = writer;
	}

	public void writeStart() throws IOException {
		writer.write('[');
	}

	// Writes the element, preceded by a comma after the first.
	@Override
	public void accept(final T element) {
		try {
			if (! first) {
				writer.write(',');
			}
			first = false;
			writer.write(element.toJSONString());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// Closes the array and flushes the writer.
	public void writeEnd() throws IOException {
		writer.write(']');
		writer.flush();
	}
}
