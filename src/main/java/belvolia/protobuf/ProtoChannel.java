/*
 * Frames RPC traffic for a transport that only has to implement transact. Requests are buffered as
 * length-delimited protobuf messages and sent in one exchange, and the reply is then read back
 * message by message.
 */
package belvolia.protobuf;

import com.google.protobuf.MessageLite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Carries one RPC at a time as length-delimited messages. Written messages collect in a buffer;
 * flushOutputStream sends the whole request in one transact and keeps the reply, from which
 * extractMessage reads the messages in order. Not for use by two threads at once.
 */
public abstract class ProtoChannel {

	private final ByteArrayOutputStream _out = new ByteArrayOutputStream();
	/**
	 * Starts as an empty stream, so extractMessage before any flush fails with EOFException
	 * instead of meeting a null stream.
	 */
	private InputStream _in = new ByteArrayInputStream(new byte[0]);

	/** Sends a serialized request and returns the whole serialized reply. */
	protected abstract byte[] transact(byte[] request) throws IOException, RpcLayerException;

	public void writeMessage(MessageLite message) throws IOException {
		message.writeDelimitedTo(_out);
	}

	public void flushOutputStream() throws IOException, RpcLayerException {
		byte[] request = _out.toByteArray();
		// Reset happens before transact, so a transact that throws still drops this request rather
		// than sending it again with the next one.
		_out.reset();
		byte[] reply = transact(request);
		// A null reply becomes an empty stream. Any unread messages of the previous reply are
		// discarded here.
		_in = new ByteArrayInputStream(reply != null ? reply : new byte[0]);
	}

	public void extractMessage(MessageLite.Builder builder) throws IOException {
		// mergeDelimitedFrom returns false when the stream is already at its end, which turns a
		// short reply into an EOFException.
		if (!builder.mergeDelimitedFrom(_in))
			throw new EOFException("RPC reply ended before the expected message");
	}

}
