/*
 * Pulls single JPEG frames out of a buffered MJPEG stream, either as raw bytes or decoded into an
 * Android Bitmap. Each read marks the stream and scans ahead for the FF D8 start marker to measure
 * the part header. It then rewinds and reads that header as text. The frame length comes from its
 * Content-Length line or, failing that, from scanning on to the FF D9 end marker. A second rewind
 * skips the header and reads exactly that many bytes, so every scan must stay within the
 * 200000-byte mark limit.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * API to read JPEG images from MJPEG streams.
 * 
 */
public class JpegStreamReader extends DataInputStream
{
	private final byte[]					startMarker				= { (byte) 0xFF, (byte) 0xD8 };

	private final byte[]					endMarker				= { (byte) 0xFF, (byte) 0xD9 };

	/**
	 * Reused across calls; only its inSampleSize is set, and only on the sub-sampling path.
	 */
	private final BitmapFactory.Options	decodeOptions			= new BitmapFactory.Options();

	
	/**
	 * Constructs a {@link JpegStreamReader} from the given {@link InputStream}.
	 * Wraps the stream in a buffer of 200000 bytes.
	 * 
	 * @param stream The stream to be read.
	 */
	public JpegStreamReader(InputStream stream)
	{
		super(new BufferedInputStream(stream, 200000));
	}
	

	/**
	 * Reads up to and including the marker and returns the number of bytes read,
	 * or -1 if the marker was not found within 200000 bytes.
	 */
	private int findMarker(DataInputStream stream, byte[] marker) throws IOException
	{
		// Counts how many marker bytes have matched so far. A mismatching byte that equals the
		// first marker byte restarts the match at 1, so the bytes FF FF D8 are found with a return
		// value of 3.
		int markerIndex = 0;
		for (int i = 0; i < 200000; i++)
		{
			byte b = (byte) stream.readUnsignedByte();
			if (b == marker[markerIndex])
			{
				markerIndex++;

				if (markerIndex == marker.length)
					return i + 1;
			}
			else
				markerIndex = b == marker[0] ? 1 : 0;
		}

		return -1;
	}


	/**
	 * Reads past the marker and returns the number of bytes before it,
	 * or -1 if the marker was not found.
	 */
	private int findMarkerStart(DataInputStream stream, byte[] marker) throws IOException
	{
		int markerStart = findMarker(stream, marker);
	
		// For example, 60 header bytes followed by FF D8 give a findMarker result of 62 and a
		// return value of 60, which is the header length.
		if (markerStart < 0)
			return -1;
		else
			return markerStart - marker.length;
	}

	
	/**
	 * Content-Length in bytes.
	 */
	private int parseContentLength(byte[] headerBytes) throws IOException
	{
		ByteArrayInputStream headerIn = new ByteArrayInputStream(headerBytes);
		Properties props = new Properties();
		props.load(headerIn);
		// Properties treats a colon as a key separator, so a line such as Content-Length: 1234
		// parses. If the line is absent, getProperty gives null and parseInt throws
		// NumberFormatException.
		return Integer.parseInt(props.getProperty("Content-Length"));
	}


	/**
	 * Reads exactly the given number of bytes, growing the buffer as data arrives.
	 */
	private byte[] readBytes(int length) throws IOException
	{
		if (length < 0)
			throw new IOException("Invalid length: " + length);

		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 200000));
		byte[] chunk = new byte[8192];
		int remaining = length;
		while (remaining > 0)
		{
			// read may return fewer bytes than asked for, so the loop continues until the full
			// length has arrived.
			int n = this.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0)
				throw new EOFException();
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	
	
	/**
	 * Reads the next JPEG frame from the stream and decodes it into a {@link Bitmap}.
	 * The frame length is taken from the Content-Length header, or else found by
	 * searching for the end marker.
	 * 
	 * @param subSample If the image should be sub-sampled.
	 * @return The decoded {@link Bitmap}.
	 * @throws IOException If the stream could not be read.
	 */
	public Bitmap decodeBitmap(boolean subSample) throws IOException
	{
		this.mark(200000);

		int firstIndex = this.findMarkerStart(this, this.startMarker);
				
		this.reset();
		
		// A missing start marker gives -1 here, which readBytes rejects with an IOException.
		byte[] headerBytes = this.readBytes(firstIndex);

		int frameSize;
		try
		{
			// throws NumberFormatException if no Content-Length is available.
			frameSize = this.parseContentLength(headerBytes);
		}
		catch (NumberFormatException nfe)
		{
			// Counts from the start marker through the end marker inclusive, so the frame bytes
			// hold both markers.
			frameSize = this.findMarker(this, this.endMarker);
		}
		
		// Rewinds to the mark again, because reading the header and scanning for the end marker
		// have consumed the bytes to be returned.
		this.reset();
		
		this.skipBytes(firstIndex);
		byte[] imageBytes = this.readBytes(frameSize);

		Bitmap bitmap;
		if (subSample)
		{
			// Decodes the image at half its width and height.
			this.decodeOptions.inSampleSize = 2;
			bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(imageBytes), null, this.decodeOptions);
		}
		else
			bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(imageBytes));

		return bitmap;						
	}
	

	/**
	 * Reads the next JPEG frame from the stream as raw bytes.
	 */
	public byte[] readImageBytes() throws IOException
	{
		this.mark(200000);
		
		int		firstIndex = this.findMarkerStart(this, this.startMarker);
				
		this.reset();
		
		byte[] headerBytes = this.readBytes(firstIndex);

		int frameSize;
		try
		{
			// throws NumberFormatException if no Content-Length is available.
			frameSize = this.parseContentLength(headerBytes);
		}
		catch (NumberFormatException nfe)
		{
			// Same fallback as in decodeBitmap: without a Content-Length line, the frame size runs
			// from the start marker through the end marker.
			frameSize = this.findMarker(this, this.endMarker);
		}
		
		this.reset();
		
		this.skipBytes(firstIndex);
		byte[] imageBytes = this.readBytes(frameSize);

		return imageBytes;
	}
}
