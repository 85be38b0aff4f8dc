/*
 * Downloads one library file per intent into the app's library directory on a wakeful background
 * worker from the CWAC WakefulIntentService library. FURL gives the source URL and FNAME the file
 * name inside that directory; each chunk read is reported by updateUI as an ACTION_LIBLOAD
 * broadcast that LibLoaderReceiver shows as progress, and a failure deletes any opened file and
 * broadcasts FAILED with the name.
 */
package com.pelsavel;

import android.content.Intent;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
*Background loader for libraries from the server
* 
*
*/

public class LibLoaderService extends WakefulIntentService {
	
	public LibLoaderService() {
		super("LibLoaderService");
	}

	public static String FURL = "FURL";
	public static String FNAME = "FNAME";
		

	@Override
	protected void doWakefulWork(Intent intent) {
 
		String furl =  intent.getStringExtra(FURL); 
		String fname = intent.getStringExtra(FNAME); 
 		FileOutputStream f = null;
        InputStream in = null;
		HttpURLConnection c = null;    
		File target = null;
            try {
            	// An initial 0 of 100 lets the receiver show its dialog before the connection
            	// opens.
            	updateUI(0, 100,fname);
                String libDir = new App(this).getLibDir();
                target = new File(libDir + fname);
                // A name such as "../x.jar" resolves outside the directory and is refused before
                // anything is opened, ending in the failure broadcast.
                if (!isInsideDir(libDir, target)) {
                    throw new IOException("Invalid library file name: " + fname);
                }
                URL url = new URL(furl);
                c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.connect();
    			f = new FileOutputStream(target);
                in = c.getInputStream(); 
    			// getContentLength gives -1 when the server sends no length.
    			int totalSize = c.getContentLength();
            	int downloadedSize=0;
                byte[] buffer = new byte[1024];
                int bufferLength = 0; 
                while ((bufferLength = in.read(buffer)) > 0 ) {
                    f.write(buffer, 0, bufferLength);
                    downloadedSize+=bufferLength;
                	updateUI(downloadedSize, totalSize ,fname);
                }
                // Without a content length the receiver cannot see the end, so it is reported here.
                if (totalSize < 0) updateUI(downloadedSize, downloadedSize, fname);
 			    
            } catch (Exception e) {
                e.printStackTrace();
                // No partial jar stays to pass for a library, and the receiver is told.
                if (f != null) target.delete();
                Intent intt = new Intent(App.ACTION_LIBLOAD);
                intt.putExtra(LibLoaderReceiver.FNAME, fname);
                intt.putExtra(LibLoaderReceiver.FAILED, true);
                sendBroadcast(intt);
            }finally{
                try {
                	if(f!=null)
                   	f.close();
	               	if(in !=null)
                   	in.close();
                	 } catch (Exception e) {
                	}
                
             }
	}

	/**
	 * Compares canonical paths, so ".." parts are resolved first; the trailing separator keeps a
	 * sibling such as "libs2" from matching a base "libs".
	 */
	private static boolean isInsideDir(String dir, File file) throws IOException {
		String base = new File(dir).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return file.getCanonicalPath().startsWith(prefix);
	}

	/**
	 * Each message carries the current count, the total and the name; a total of -1 passes through
	 * unchanged.
	 */
	private void updateUI(int downloadedSize, int totalSize, String fname) {

		 Intent intt = new Intent(App.ACTION_LIBLOAD);
	        intt.putExtra(LibLoaderReceiver.CURRVAL,downloadedSize);
	        intt.putExtra(LibLoaderReceiver.MAXVAL,totalSize);  
	        intt.putExtra(LibLoaderReceiver.FNAME,fname);
	        this.sendBroadcast(intt);
 
	}
	
}
