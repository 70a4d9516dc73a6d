/*
 * Copies an input stream to an output stream in 1024-byte chunks until read reports end of stream;
 * neither stream is flushed or closed here, so both stay the caller's job.
 */
package com.belvirio.swing.ui.control.webview.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils{
     // A read or write that fails reaches the caller, so a partial copy is never taken for a whole one.
     public static void CopyStream(InputStream is, OutputStream os) throws IOException
     {
         final int buffer_size=1024;
         byte[] bytes=new byte[buffer_size];
         for(;;)
         {
           int count=is.read(bytes, 0, buffer_size);
           if(count==-1)
               break;
           os.write(bytes, 0, count);
         }
     }
}
