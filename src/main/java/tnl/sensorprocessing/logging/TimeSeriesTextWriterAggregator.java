/*
 * Fans data from several producers out to several text files, each with its own queue and
 * TimeSeriesTextWriter, all written by one background thread started at construction. Subscriber i
 * only enqueues into queue i, and the thread polls the queues and writes each entry to writer i.
 * Writing and closing share the lock writerSynObj, so a writer is never closed in the middle of a
 * write. close lets the thread drain every queue before it closes the writers and runs the
 * callback, while closeImmediately stops the thread and closes the writers at once, dropping
 * queued entries.
 */
package tnl.sensorprocessing.logging;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

import tnl.sensorprocessing.DataSubscriber;

public class TimeSeriesTextWriterAggregator {
	public static final String TAG = "TimeSeriesAggregator";
	public static final int UNCLOSED = 0;
	public static final int CLOSING = 1;
	public static final int CLOSED = 2;

	private ConcurrentLinkedQueue<QueueData>[] queues;
	private TimeSeriesTextWriter[] writers;
	private WritingThread thrWriting;
	private MyDataSubscriber[] myDataSubscribers;
	private boolean closeImmediateSignal = false;
	private int closeStatus = UNCLOSED;
	private Object writerSynObj = new Object();
	private Runnable onClose = null;
	private DataToJSONStringConverter[] stringConverters;

	private class QueueData {
		public long elapsedTimestamp;
		public long timestamp;
		public Object data;

		public QueueData(long elapsedTimestamp, long timestamp, Object data) {
			this.elapsedTimestamp = elapsedTimestamp;
			this.timestamp = timestamp;
			this.data = data;
		}
	}

	/**
	 * Runs on the producer's thread and does no I/O. Once close or closeImmediately has moved
	 * closeStatus off UNCLOSED, new data is dropped.
	 */
	private class MyDataSubscriber implements DataSubscriber {
		private int index;

		public MyDataSubscriber(int index) {
			this.index = index;
		}

		@Override
		public void onNewData(long elapsedTimestamp, long timestamp, Object data) {
			if(closeStatus!=UNCLOSED)
				return ;

			//Simply put data into the queue
			queues[index].add(new QueueData(elapsedTimestamp, timestamp, data));

		}
	}

	private class WritingThread extends Thread {
		@Override
		public void run() {
			/*
			 * 1. Write data from each queue out until one of the following is
			 *    true:
			 * 		1.1. A shutdown signal was received via closeImmediately()
			 * 		1.2. close() was called
			 * 2. If the shutdown signal was received, quit this thread.
			 * 3. Otherwise write out the remaining data of each queue, close
			 *    all writers and run the onClose callback.
			 */
			while(true) {
				synchronized(writerSynObj) {
					// Round-robin: each pass writes at most one entry per file, so one busy queue
					// cannot starve the others. When every queue is empty, the loop keeps polling
					// without blocking.
					for(int i = 0; i < writers.length; ++i) {
						if(closeImmediateSignal)
							return;

						// A null writer means its file could not be opened in init, and both loops
						// skip its queue.
						if(writers[i]==null)
							continue;

						QueueData qData = queues[i].poll(); //Poll doesnt block
						if(qData == null)
							continue;
						try {
							writers[i].writeData(qData.elapsedTimestamp,
								qData.timestamp, qData.data);
						} catch(Exception e) {
							//Ignore exception
							e.printStackTrace();
						}
					}
				}

				//Check if logger has called close() but we still have data in
				//queue or if it is asked to close immediately
				if(closeImmediateSignal || closeStatus!=UNCLOSED)
					break;
			}
			if(closeImmediateSignal)
				return;

			// Drains queue i completely before moving on to the next file. Write failures are
			// ignored, so one bad entry does not stop the drain.
			for(int i = 0; i < writers.length; ++i) {
				if(writers[i]==null)
					continue;
				synchronized(writerSynObj) {
					while(true) {
						if(closeImmediateSignal)
							return;
						QueueData qData = queues[i].poll(); //Poll doesnt block
						if(qData == null)
							break;
						try {
							writers[i].writeData(qData.elapsedTimestamp,
								qData.timestamp, qData.data);
						} catch(Exception e) {}
					}
				}
				if(closeImmediateSignal)
					return;
			}

			// closeWriters and onClose run on this background thread, not on the thread that
			// called close.
			TimeSeriesTextWriterAggregator.this.closeWriters();
			closeStatus = CLOSED;
			if(onClose != null)
				onClose.run();
		}
	}

	public TimeSeriesTextWriterAggregator(File[] targetFiles, boolean append) throws IllegalArgumentException {
		writers = new TimeSeriesTextWriter[targetFiles.length];
		stringConverters = new DataToJSONStringConverter[targetFiles.length];
		Arrays.fill(stringConverters, null);
		init(targetFiles, append);
	}

	public TimeSeriesTextWriterAggregator(File[] targetFiles, boolean append, DataToJSONStringConverter sameConverter) throws IllegalArgumentException {
		writers = new TimeSeriesTextWriter[targetFiles.length];
		stringConverters = new DataToJSONStringConverter[targetFiles.length];
		Arrays.fill(stringConverters, sameConverter);
		init(targetFiles, append);
	}

	public TimeSeriesTextWriterAggregator(File[] targetFiles, boolean append, DataToJSONStringConverter[] stringConverters) throws IllegalArgumentException {
		// A null array means no converter for any file. Otherwise the lengths must match, so for
		// example 3 files with 2 converters throws.
		if(stringConverters!=null && targetFiles.length!=stringConverters.length)
			throw new IllegalArgumentException("files[] and stringconverters[] have different length");

		writers = new TimeSeriesTextWriter[targetFiles.length];
		this.stringConverters = new DataToJSONStringConverter[targetFiles.length];
		if(stringConverters!=null)
			System.arraycopy(stringConverters, 0, this.stringConverters, 0, targetFiles.length);
		else
			Arrays.fill(this.stringConverters, null);
		init(targetFiles, append);
	}

	public DataSubscriber getSubscriberForFile(int index) throws IndexOutOfBoundsException {
		if(index<0 || index>=writers.length)
			throw new IndexOutOfBoundsException("Invalid index");

		return myDataSubscribers[index];
	}

	private void init(File[] targetFiles, boolean append) {
		myDataSubscribers = new MyDataSubscriber[writers.length];
		queues = new ConcurrentLinkedQueue[writers.length];
		for(int i = 0; i < writers.length; ++i) {
			try {
				// A file that cannot be opened does not fail construction; it leaves a null writer
				// at that index.
				writers[i] = new TimeSeriesTextWriter(targetFiles[i], append, stringConverters[i]);
			} catch(IOException e) { //This file cannot be written ?
				writers[i] = null;
			}
			myDataSubscribers[i] = new MyDataSubscriber(i);
			queues[i] = new ConcurrentLinkedQueue<QueueData>();
		}

		thrWriting = new WritingThread();
		thrWriting.start();
	}

	/**
	 * Does not block: it only stores the callback and sets CLOSING, and the writing thread does
	 * the drain and the closing. It does nothing once closing has completed or after
	 * closeImmediately. Calling it again while CLOSING replaces the callback.
	 */
	public void close(Runnable onClose) {
		if(closeStatus==CLOSED || closeImmediateSignal)
			return;

		this.onClose = onClose;
		closeStatus = CLOSING;
	}

	/**
	 * Waits on writerSynObj for any write in progress before closing. It does not call onClose,
	 * and entries still queued are discarded.
	 */
	public void closeImmediately() {
		closeImmediateSignal = true;
		closeStatus = CLOSING;
		closeWriters();
		closeStatus = CLOSED;
	}

	private void closeWriters() {
		synchronized(writerSynObj) {
			for(int i = 0; i < writers.length; ++i) {
				if(writers[i]==null)
					continue;
				writers[i].close();
			}
		}
	}
}
