/*
 * Moves files to and from an HTTP media service on background AsyncTasks, keyed by a call id. The
 * constructor fixes the base URL so it always ends in a slash, and stores the call id and file id.
 * SendFile posts a local file as multipart to media/upload and reads the server's new file id from
 * the U-FileId response header, while GetFile streams media/download into a local file. Progress
 * percentages and completion are forwarded on the UI thread to the two protected hooks, which do
 * nothing here, so subclasses override them to receive results.
 */
package com.weldemex.uimsdk;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

class MediaLink
{
	private static final String TAG = "uimsdk-MediaLink";
	/**
	 * Marker result that GetFile's completion callback compares against to tell a finished
	 * download from a failed one.
	 */
	private static final String DOWNLOAD_SUCCEEDED = "\u4e0b\u8f09\u6210\u529f";
	
	private String							mRequestURL = "";
	private String							mCallID = "";
	private	String							mFileID = "";

	private class MediaUpload extends AsyncTask<String,Integer,String>
	{
		/**
		 * Set from the multipart entity's length before the request runs, so the progress listener
		 * can compute a percentage; e.g. 51200 bytes sent of 204800 publishes 25.
		 */
		long totalSize=0;
		
		public MediaUpload()
		{
		}
		
		protected String doInBackground(String...params)
		{
			String filepath = params[0];			
			// Sends only the text after the last slash as the name; a path with no slash is used
			// whole, since lastIndexOf returns -1 and the substring starts at 0.
			String filename = filepath.substring(filepath.lastIndexOf("/")+1);
			
			// Stays empty if the request throws or the response lacks U-FileId, and SendFile's
			// completion check treats an empty result as failure.
			String fileID = "";
			
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext httpContext = new BasicHttpContext();

			try
			{
				HttpPost httpPost = new HttpPost(String.format("%1$smedia/upload?callId=%2$s&fileName=%3$s",mRequestURL,mCallID,URLEncoder.encode(filename, "utf-8")));
				HttpPostMultiPartEntity multipartContent = new HttpPostMultiPartEntity(new HttpPostMultiPartEntity.ProgressListener()
				{
					@Override
					public void transferred(long num)
					{
						publishProgress((int)((num / (float) totalSize) * 100));
					}
				});
				multipartContent.addPart("file", new FileBody(new File(filepath)));
				totalSize = multipartContent.getContentLength();
				httpPost.setEntity(multipartContent);
				HttpResponse httpResponse = httpClient.execute(httpPost, httpContext);
				if (httpResponse.getFirstHeader("U-FileId") != null)
				{
					fileID=httpResponse.getFirstHeader("U-FileId").getValue();
				}
				Log.d(TAG, "Server FileID:"+fileID);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Log.w(TAG, "MediaUpload",e);
			}
			// Runs after both success and a caught exception, releasing the client's connections
			// either way.
			httpClient.getConnectionManager().shutdown();
			
			return fileID;
		}
	}
	
	private class MediaDownload extends AsyncTask<String,Integer,String>
	{
		@Override  
	    protected void onPreExecute() {  
	    }
		
		@Override
		protected String doInBackground(String... params)
		{
			String fileID=params[0];
			String fileName=params[1];
			
			try 
			{ 
				URL url = new URL(String.format("%1$smedia/download?callId=%2$s&fileId=%3$s&fileName=%4$s",mRequestURL,mCallID,fileID,
						URLEncoder.encode(fileName, "utf-8")));
				// The same fileName is sent in the query and used as the local output path.
				File outputFile = new File(fileName);
				FileOutputStream output = new FileOutputStream(outputFile); 
				HttpURLConnection connection = (HttpURLConnection) url.openConnection(); 
				InputStream inputStream = connection.getInputStream(); 
				int fileSize = connection.getContentLength(); 
				int totalReadBytes=0;
				byte[] buffer=new byte[8192];//set buffer
				int readBytes=0;
				
				// Copies in 8 KB chunks, publishing the cumulative percentage after each write.
				while ((readBytes = inputStream.read(buffer))>0)
				{
					output.write(buffer, 0, readBytes);
					totalReadBytes+=readBytes;
					
					publishProgress((int)((totalReadBytes / (float) fileSize) * 100));
				}
				
				output.close(); //关闭流 
				inputStream.close(); 
				connection.disconnect();
				} 
			catch (IOException e) 
			{
				e.printStackTrace();
				Log.w(TAG, "MediaDownload",e);
				// Any IO failure returns a string other than DOWNLOAD_SUCCEEDED, so GetFile logs
				// an error instead of reporting completion.
				return "\u4e0b\u8f09\u5931\u6557"; 
			}
			
			return DOWNLOAD_SUCCEEDED;
		}
		
		@Override  
	    protected void onProgressUpdate(Integer... values)  
	    {  
	    }
		
		@Override  
	    protected void onPostExecute(String result)  
	    {  
	    }

	}
	
	public MediaLink(String requesturl,String callid,String fileid)
	{
		mRequestURL=requesturl;
		mCallID=callid;
		// Appends a slash when the base doesn't already end in one, so the endpoint paths
		// formatted later join correctly; e.g. a base ending in api becomes api/.
		if(mRequestURL.lastIndexOf("/")!=mRequestURL.length() - 1)
		{
			mRequestURL = mRequestURL + "/";
		}
		mFileID=fileid;
		
		Log.d(TAG,String.format("MediaLink RequestUrl:%1$s CallID:%2$s FileID:%3$s",mRequestURL,mCallID,mFileID));
	}
	
	public void SendFile(String filename)
	{
		MediaUpload mu = new MediaUpload()
		{
			@Override
			protected void onProgressUpdate(Integer... values)
			{
				// Upload progress and completion are reported under the constructor's file id, not
				// the id the server returns.
				if((mFileID!=null) && (values[0]!=null))
				{
					OnProgressUpdate(mFileID,values[0]);
				}
				else
				{
					Log.e(TAG, "SendFile ProgressUpdate Error");
				}
			}
			
			@Override
			protected void onPostExecute(String result)
			{
				// Completion fires only when the upload produced a nonempty server id, which is
				// passed on as newfileid.
				if((mFileID!=null) && (result!=null) && (result.length()>0))
				{
					OnTransferCompleted(mFileID,result);
				}
				else
				{
					Log.e(TAG, "SendFile TransferCompleted Error");
				}
			}
		};

		// AsyncTask requires execute on the UI thread for these callbacks to run there, and each
		// instance can run only once, so every call builds a new task.
		mu.execute(filename);   		
	}
	
	public void SendFile(FileInputStream uploader, String filename)
	{
	}
	
	public void SendFile(byte[] buf, String filename)
	{
	}
	
	public void GetFile(String fileid,String filename)
	{
		MediaDownload md= new MediaDownload() 
		{
			@Override
			protected void onProgressUpdate(Integer... values)
			{
				if((mFileID!=null) && (values[0]!=null))
				{
					// Unlike SendFile, download progress and completion are keyed by the fileid
					// argument; mFileID is only checked for null.
					OnProgressUpdate(fileid,values[0]);
				}
				else
				{
					Log.e(TAG, "GetFile ProgressUpdate Error");
				}
			}
			
			@Override
			protected void onPostExecute(String result)
			{
				if((mFileID!=null) && DOWNLOAD_SUCCEEDED.equals(result))
				{
					// Download completion passes an empty newfileid because no server id is
					// produced.
					OnTransferCompleted(fileid,"");
				}
				else
				{
					Log.e(TAG, "GetFile TransferCompleted Error");
				}
			}
		};
		md.execute(fileid,filename);  
	}
	
	
	/**
	 * Receives a 0 to 100 percentage on the UI thread; empty here, so subclasses override it to
	 * observe progress.
	 */
	protected void OnProgressUpdate(String fileid, int percent)
	{
	}
	
	/**
	 * Called once per successful transfer; empty here, so subclasses override it to receive the
	 * result.
	 */
	protected void OnTransferCompleted(String fileid, String newfileid)
	{
	}
}
