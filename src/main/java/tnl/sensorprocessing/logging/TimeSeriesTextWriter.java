/*
 * Appends timestamped records to a text file, one per line: the elapsed timestamp, a tab, the
 * timestamp, a tab, then the data as JSON. If a converter was injected it is always used.
 * Otherwise a Jsonable renders itself, a String is JSON-quoted, and anything else is rejected with
 * IllegalArgumentException. While paused or after close, records are dropped without error.
 */
package tnl.sensorprocessing.logging;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONObject;

import tnl.sensorprocessing.DataSubscriber;

public class TimeSeriesTextWriter implements DataSubscriber {
	public static final String TAG = "TimeSeriesTextWriter";
	public static final int DEFAULT_FLUSH_THRESHOLD = 10;
	public static final char SEPARATOR='\t';

	private FileWriter writer;
	private DataToJSONStringConverter stringConverter;
	/**
	 * The counter is checked before it is incremented, so with 10 the first flush happens on the
	 * 11th write and then on every 10th write after that (21st, 31st).
	 */
	private int flushThreshold = DEFAULT_FLUSH_THRESHOLD;
	private int counterForFlush = 0;
	private boolean pausing = false;
	private boolean closed = false;
	private boolean error = false;

	public TimeSeriesTextWriter(File targetFile, boolean append, DataToJSONStringConverter stringConverter) throws IOException {
		try {
			writer = new FileWriter(targetFile, append);
		} catch(IOException e) {
			throw e;
		}
		this.stringConverter = stringConverter;
	}

	public boolean hasClosed() {
		return closed;
	}

	public boolean isPausing() {
		return pausing;
	}

	public void pause() {
		pausing = true;
	}

	public void unpause() {
		pausing = false;
	}

	@Override
	public void onNewData(long elapsedTimestamp, long timestamp, Object data) {
		// Conversion and I/O failures are discarded here, so a publisher never sees them; call
		// writeData directly to receive them.
		try {
			writeData(elapsedTimestamp, timestamp, data);
		} catch(Exception e) {}
	}

	public void writeData(long elapsedTimestamp, long timestamp, Object data) throws IllegalArgumentException, IOException {
		if(pausing || closed)
			return;

		String jsonString;
		if(stringConverter != null) {
			try {
				jsonString = stringConverter.toJSONString(data);
			} catch(IllegalArgumentException e) {
				throw e;
			}
		} else if(data instanceof Jsonable) {
			jsonString = ((Jsonable)data).toJSONString();
		} else if(data instanceof String) {
			jsonString = JSONObject.quote((String)data);
		} else {
			throw new IllegalArgumentException("Cannot convert data to JSON string");
		}

		try {
			writer.write(String.valueOf(elapsedTimestamp));
			writer.write(SEPARATOR);
			writer.write(String.valueOf(timestamp));
			writer.write(SEPARATOR);
			writer.write(jsonString);
			writer.write(System.lineSeparator());
			if(counterForFlush==flushThreshold) {
				writer.flush();
				counterForFlush = 0;
			}
			++counterForFlush;
			// Records only whether the most recent write attempt failed.
			error = false;
		} catch(IOException e) {
			error = true;
			throw e;
		}
	}

	public void close() {
		try {
			writer.close();
		} catch(Exception e) {}

		closed = true;
	}
}
