package com.ibm.net.ssl.www.protocol.http;

import com.ibm.net.ssl.www.protocol.https.ResponseHeaders;
import java.io.IOException;
import java.io.InputStream;

/**
 * Response stream that decodes the chunked trans-coding.
 * Trailer headers are added to the response headers.
 * Raw and decoded data are held in buffers of its own.
 */

public class ChunkedInputStream extends InputStream implements ResponseStream {

	/**
	 * Underlying HTTP stream.
	 */

	private InputStream source;

	/**
	 * Request completion handler.
	 */

	private ResponseCallback handler;

	/**
	 * This stream's response headers.
	 */

	private ResponseHeaders headers;

	/**
	 * Current chunk size.
	 */

	private int chunkSize;

	/**
	 * Number of chunk bytes read so far.
	 */

	private int chunkRead;

	/**
	 * Buffer for chunk data.
	 */

	private byte[] data = new byte[4096];

	/**
	 * Position in data. Data from pos to limit can be read.
	 */

	private int dataPos;

	/**
	 * Limit of data.
	 */

	private int dataLimit;

	/**
	 * Unprocessed data buffer.
	 */

	private byte[] rawBuf = new byte[32];

	/**
	 * Position in raw data buffer.
	 */

	private int rawPos;

	/**
	 * Limit of raw data buffer.
	 */

	private int rawLimit;

	/**
	 * Error flag.
	 */

	private boolean error;

	/**
	 * Close flag.
	 */

	private boolean closed;

	/**
	 * STATE_* values are used to indicate the state of the parser.
	 */

	/**
	 * Determining the chunk size.
	 */

	static final int STATE_SIZE = 1;

	/**
	 * Reading chunk data bytes.
	 */

	static final int STATE_DATA = 2;

	/**
	 * Reading chunk terminating CRLF.
	 */

	static final int STATE_CRLF = 3;

	/**
	 * Processing message trailer.
	 */

	static final int STATE_TRAILER = 4;

	/**
	 * All done.
	 */

	static final int STATE_DONE = 5;

	/**
	 * Current parser state.
	 */

	private int state;

	/**
	 * Throws an exception if the stream has been closed.
	 */

	private void checkNotClosed() throws IOException {
		if (closed) {
			throw new IOException(decodeString(""));
		}
	}

	/**
	 * Make sure there is space for at least <code>space</code>
	 * bytes in the raw buffer.
	 *
	 * @param space an <code>int</code> number of bytes
	 */

	private void ensureRawCapacity(int space) {
		if (rawLimit + space > rawBuf.length) {
			int remaining = rawLimit - rawPos;
			if (remaining + space > rawBuf.length) {
				byte[] newBuf = new byte[remaining + space];
				if (remaining > 0) {
					System.arraycopy(rawBuf, rawPos, newBuf, 0, remaining);
				}
				rawBuf = newBuf;
			} else if (remaining > 0) {
				System.arraycopy(rawBuf, rawPos, rawBuf, 0, remaining);
			}
			rawPos = 0;
			rawLimit = remaining;
		}
	}

	/**
	 * Called when we are finished reading the stream. Tells the
	 * handler whether the response completed or was aborted and
	 * releases the source stream.
	 *
	 * @exception IOException if an I/O error occurs
	 */

	private void finish() throws IOException {
		if (source == null) {
			return;
		} else if (!error && state == STATE_DONE) {
			handler.complete();
		} else if (!isReusable()) {
			handler.abort();
		}
		source = null;
	}

	/**
	 * Reads chunk data directly from the underlying stream.
	 *
	 * @param b a <code>byte[]</code> value
	 * @param off an <code>int</code> value
	 * @param len an <code>int</code> value
	 * @return an <code>int</code> value
	 * @exception IOException if an error occurs
	 */

	private int readChunkData(byte[] b, int off, int len) throws IOException {
		int cAvail = chunkSize - chunkRead;
		int toRead = cAvail < len ? cAvail : len;
		if (toRead > 0) {
			int read;
			try {
				read = source.read(b, off, toRead);
			} catch (IOException ioex) {
				error = true;
				throw ioex;
			}
			if (read > 0) {
				chunkRead += read;
				if (chunkRead >= chunkSize) {
					state = STATE_CRLF;
				}
				return read;
			} else {
				error = true;
				throw new IOException(decodeString(""));
			}
		} else {
			return 0;
		}
	}

	/**
	 * Process bytes in the raw buffer.
	 *
	 * @exception IOException if an error occurs
	 */

	private void processRaw() throws IOException {
		State: while (true) {
			if (state == STATE_DONE) {
				return;
			}
			switch (state) {
				case STATE_SIZE: {
					int lineEnd = rawPos;
					while (lineEnd < rawLimit && rawBuf[lineEnd] != '\n') {
						lineEnd++;
					}
					if (lineEnd >= rawLimit) {
						break State;
					}
					String line = new String(rawBuf, rawPos, lineEnd - rawPos + 1, decodeString(""));
					int numDigits = 0;
					while (numDigits < line.length()) {
						if (Character.digit(line.charAt(numDigits), 16) == -1) {
							break;
						}
						numDigits++;
					}
					try {
						chunkSize = Integer.parseInt(
								line.substring(0, numDigits), 16
						);
					} catch (NumberFormatException nfex) {
						error = true;
						throw new IOException(decodeString(""));
					}
					rawPos = lineEnd + 1;
					chunkRead = 0;
					if (chunkSize > 0) {
						state = STATE_DATA;
					} else {
						state = STATE_TRAILER;
					}
				} break;
				case STATE_DATA: {
					if (rawPos >= rawLimit) {
						break State;
					}
					int write = rawLimit - rawPos;
					int cAvail = chunkSize - chunkRead;
					if (write > cAvail) {
						write = cAvail;
					}
					if (data.length < dataLimit + write) {
						int remaining = dataLimit - dataPos;
						if (data.length < remaining + write) {
							byte[] newData = new byte[remaining + write];
							System.arraycopy(data, dataPos, newData, 0, remaining);
							data = newData;
						} else {
							System.arraycopy(data, dataPos, data, 0, remaining);
						}
						dataPos = 0;
						dataLimit = remaining;
					}
					System.arraycopy(rawBuf, rawPos, data, dataLimit, write);
					rawPos += write;
					dataLimit += write;
					chunkRead += write;
					cAvail = chunkSize - chunkRead;
					if (cAvail <= 0) {
						state = STATE_CRLF;
					} else {
						break State;
					}
				} break;
				case STATE_CRLF: {
					if (rawPos + 1 >= rawLimit) {
						break State;
					}
					if (rawBuf[rawPos] != '\r') {
						error = true;
						throw new IOException(decodeString(""));
					}
					if (rawBuf[rawPos + 1] != '\n') {
						error = true;
						throw new IOException(decodeString(""));
					}
					rawPos += 2;
					state = STATE_SIZE;
				} break;
				case STATE_TRAILER: {
					int lineEnd = rawPos;
					while (lineEnd < rawLimit && rawBuf[lineEnd] != '\n') {
						lineEnd++;
					}
					if (lineEnd >= rawLimit) {
						break State;
					}
					if (lineEnd == rawPos) {
						error = true;
						throw new IOException(decodeString(""));
					}
					if (rawBuf[lineEnd - 1] != '\r') {
						error = true;
						throw new IOException(decodeString(""));
					}
					if (lineEnd == rawPos + 1) {
						state = STATE_DONE;
						finish();
						break State;
					}
					String line = new String(rawBuf, rawPos, lineEnd - rawPos, decodeString(""));
					int colon = line.indexOf(':');
					if (colon == -1) {
						throw new IOException(decodeString(""));
					}
					String name = line.substring(0, colon).trim();
					String value = line.substring(
							colon + 1,
							line.length()
					).trim();
					headers.add(name, value);
					rawPos = lineEnd + 1;
				} break;
				default:
					continue State;
			}
		}
	}

	/**
	 * Read some additional raw data if it is available, and process it.
	 *
	 * @return an <code>int</code> number of bytes in the data buffer
	 * available to be read.
	 * @exception IOException if an error occurs
	 */

	private int fillAvailable() throws IOException {
		int avail = source.available();
		if (avail > 0) {
			ensureRawCapacity(avail);
			int read;
			try {
				read = source.read(rawBuf, rawLimit, avail);
			} catch (IOException ioex) {
				error = true;
				throw ioex;
			}
			if (read < 0) {
				error = true;
				return -1;
			}
			rawLimit += read;
			processRaw();
		}
		return dataLimit - dataPos;
	}

	/**
	 * Blocking read of raw data, until at least one byte of data
	 * is available in the data buffer or the end of stream is reached.
	 *
	 * @return an <code>int</code> number of bytes in the data buffer
	 * available to be read.
	 * @exception IOException if an error occurs
	 */

	private int fillBlocking() throws IOException {
		int read;
		while (state != STATE_DONE) {
			ensureRawCapacity(32);
			try {
				read = source.read(rawBuf, rawLimit, rawBuf.length - rawLimit);
			} catch (IOException ioex) {
				error = true;
				throw ioex;
			}
			if (read < 0) {
				error = true;
				throw new IOException(decodeString(""));
			}
			rawLimit += read;
			processRaw();
			if (dataLimit > 0) {
				return dataLimit - dataPos;
			}
		}
		return -1;
	}

	/**
	 * Fills this stream's internal buffer with decoded data.
	 *
	 * @param block a <code>boolean</code> flag indicating whether
	 * the method should block until some data is available.
	 * @return an <code>int</code> value
	 * @exception IOException if an error occurs
	 */

	private int fill(boolean block) throws IOException {
		if (state == STATE_DONE) {
			return -1;
		}
		if (dataPos >= dataLimit) {
			dataLimit = 0;
			dataPos = 0;
		}
		if (block) {
			return fillBlocking();
		} else {
			return fillAvailable();
		}
	}

	/**
	 * Creates a <code>ChunkedInputStream</code> object.
	 * Trailing headers after the content are added to the
	 * given response headers.
	 *
	 * @param si underlying stream to decode
	 * @param cb handler notified when the response ends
	 * @param rh headers for this response
	 * @exception IOException if an error occurs
	 */

	public ChunkedInputStream(InputStream si, ResponseCallback cb, ResponseHeaders rh) throws IOException {
		source = si;
		headers = rh;
		handler = cb;
		state = STATE_SIZE;
	}

	/**
	 * Reads one byte of data, blocking until the data is available.
	 *
	 * @return an <code>int</code> value
	 * @exception IOException if an error occurs
	 */

	public synchronized int read() throws IOException {
		checkNotClosed();
		if (dataPos >= dataLimit) {
			if (fill(true) <= 0) {
				return -1;
			}
		}
		return data[dataPos++] & 0x00FF;
	}

	/**
	 * Reads at most <code>len</code> bytes into the given array, starting
	 * at position <code>off</code>. Blocks until at least one byte
	 * can be read.
	 *
	 * @param b a <code>byte[]</code> value to store the data in
	 * @param off an <code>int</code> offset
	 * @param len an <code>int</code> count of bytes to read
	 * @return an <code>int</code> value
	 * @exception IOException if an error occurs
	 */

	public synchronized int read(byte[] b, int off, int len) throws IOException {
		checkNotClosed();
		if (off < 0 || off > b.length ||
				len < 0 || off + len > b.length ||
				off + len < 0) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return 0;
		}
		int avail = dataLimit - dataPos;
		if (avail <= 0) {
			if (state == STATE_DATA) {
				return readChunkData(b, off, len);
			}
			avail = fill(true);
			if (avail < 0) {
				return -1;
			}
		}
		int transfer = avail < len ? avail : len;
		System.arraycopy(data, dataPos, b, off, transfer);
		dataPos += transfer;
		return transfer;
	}

	/**
	 * Returns the number of decoded bytes available for reading.
	 *
	 * @return an <code>int</code> number of bytes
	 * @exception IOException if an error occurs
	 */

	public synchronized int available() throws IOException {
		checkNotClosed();
		int avail = fill(false);
		return avail < 0 ? 0 : avail;
	}

	/**
	 * Closes this stream and notifies the completion handler.
	 * Later reads on this stream fail.
	 *
	 * @exception IOException if an error occurs
	 */

	public synchronized void close() throws IOException {
		if (closed) {
			return;
		}
		finish();
		closed = true;
	}

	/**
	 * Processes whatever data the source stream has available
	 * without blocking. Returns true if the whole message has
	 * been read without error, false otherwise.
	 *
	 * @return a <code>boolean</code> value
	 */

	public synchronized boolean isReusable() {
		if (source == null || error) {
			return false;
		}
		try {
			fill(false);
		} catch (Exception ex) {
			return false;
		}
		if (error) {
			return false;
		} else {
			return (state == STATE_DONE);
		}
	}

    /**
     * Reverses the XOR masking of an encoded string constant.
     */

    private static String decodeString(String encoded)
    {
        char[] chars = encoded.toCharArray();
        int chars_len = chars.length;
        int index = 0;
        boolean checkEnd = chars_len > 1;
        while(true)
        {
            if(checkEnd)
            {
                if(index >= chars_len)
                    return new String(chars);
                checkEnd = false;
                continue;
            }
            char[] charz2 = chars;
            int pos = index;
            while(true)
            {
                char c = charz2[pos];
                char mask;
                switch(index % 5)
                {
                case 0: // '\0'
                    mask = 'm';
                    break;

                case 1: // '\001'
                    mask = '\013';
                    break;

                case 2: // '\002'
                    mask = '(';
                    break;

                case 3: // '\003'
                    mask = '@';
                    break;

                default:
                    mask = '\003';
                    break;
                }
                charz2[pos] = (char)(c ^ mask);
                index++;
                if(chars_len != 0)
                {
                    checkEnd = true;
                    break;
                }
                charz2 = chars;
                pos = chars_len;
            }
        }
    }


}
