/*
 * Makes a multipart entity report upload progress. writeTo hands the parent a filtering stream,
 * and each write forwards the bytes, then tells the listener the running total; chunks of 4096 and
 * 1000 bytes report 4096, then 5096.
 */
package com.weldemex.uimsdk;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

class HttpPostMultiPartEntity extends MultipartEntity
{
	public interface ProgressListener
	{
		void transferred(long num);
	}

	private final ProgressListener mListener;

	public HttpPostMultiPartEntity(ProgressListener listener)
	{
		mListener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException
	{
		super.writeTo(new FilterOutputStream(outstream)
		{
			private long mTransferred = 0;

			@Override
			public void write(byte[] buffer, int offset, int length) throws IOException
			{
				// Writes the whole chunk at once, where FilterOutputStream's default would go byte
				// by byte.
				out.write(buffer, offset, length);
				mTransferred += length;
				mListener.transferred(mTransferred);
			}

			@Override
			public void write(int oneByte) throws IOException
			{
				out.write(oneByte);
				mTransferred++;
				mListener.transferred(mTransferred);
			}
		});
	}
}
