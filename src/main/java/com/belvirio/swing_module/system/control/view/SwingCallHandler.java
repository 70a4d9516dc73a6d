/*
 * Maps a link URL to an Android action and reports whether the link was taken. CallActivityFromURI
 * tests prefixes in a fixed order: dial, mail, facebook or twitter, http(s), about:blank, intent
 * URIs, then any other scheme. The first matching branch either launches an activity or only
 * builds the result. The result always has type "WEB". It is false for ordinary web pages,
 * about:blank, and intent links whose target app is missing, and true otherwise.
 */
package com.belvirio.swing_module.system.control.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.belvirio.swing_module.system.utils.FileDownloaderTask;

import java.net.URLDecoder;

public class SwingCallHandler {

  private static final String TAG = "SwingCallHandler";
  public static final String INTENT_PROTOCOL_START = "intent:";
  public static final String INTENT_PROTOCOL_INTENT = "#Intent;";
  public static final String INTENT_PROTOCOL_END = ";end;";
  public static final String GOOGLE_PLAY_STORE_PREFIX = "market://details?id=";
  private Activity mActivity;

  public static SwingCallHandlerResult CallActivityFromURI(String url, Context context) {
    Log.v(TAG, "link_url : " + url);
    String schemeUrl = url.substring(0, url.indexOf(":"));
    SwingCallHandlerResult result = null;

    // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
    if (url.startsWith("tel:")) {//전화


      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_DIAL);
      intent.setData(Uri.parse(url));
      context.startActivity(intent);

      result = new SwingCallHandlerResult();
      result.setResult(true);
      result.setType("WEB");
      return result;
    }
    else if (url.startsWith("mailto:")) {//메일
      Intent it = new Intent(Intent.ACTION_SEND);
      it.setType("plain/text");
      String recv = url.substring(7);
      it.putExtra(Intent.EXTRA_EMAIL, new String[]{recv});
      context.startActivity(Intent.createChooser(it, "Send mail..."));

      result = new SwingCallHandlerResult();
      result.setResult(true);
      result.setType("WEB");
      return result;
    } else if (url.startsWith("facebook:") || url.startsWith("twitter:")) {//URL 스키마 -페이스북 , 트위터

      //페이스북 ,트위터
      try {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
      } catch (Exception e) {
      }
      // Reported as handled even when no app could open the link, because the exception above is
      // swallowed.
      result = new SwingCallHandlerResult();
      result.setResult(true);
      result.setType("WEB");

      return result;
    } else if (url.startsWith("http:") || url.startsWith("https:")) {//일반 웹페이지 모듈

      // Only the end of the URL is checked, so "x.pdf?y=1" is not seen as a file and takes the
      // non-file path.
      boolean checkPdf = url.endsWith(".pdf");
      boolean checkExcel = url.endsWith(".xls")||url.endsWith(".xlsx");
      boolean checkPpt = url.endsWith(".ppt")||url.endsWith(".pptx");
      boolean checkWord = url.endsWith(".doc")||url.endsWith(".docx");
      boolean checkHwp = url.endsWith(".hwp");
      boolean checkTxt = url.endsWith(".txt");
      boolean checkMusic =  url.endsWith(".mp3");
      boolean checkVideo =  url.endsWith(".avi")||url.endsWith(".mp4");
      boolean checkSVFile = checkPdf || checkExcel || checkPpt || checkWord || checkHwp || checkTxt || checkMusic || checkVideo;

      // A file link is downloaded only when the context is an Activity, which FileDownloaderTask
      // needs; ordinary pages, and files without an Activity, return false.
      if(checkSVFile && context instanceof Activity) {
        FileDownloaderTask fileDownloaderTask = new FileDownloaderTask((Activity)context, url);
        fileDownloaderTask.execute(url);

        result = new SwingCallHandlerResult();
        result.setResult(true);
        result.setType("WEB");
      } else {
        result = new SwingCallHandlerResult();
        result.setResult(false);
        result.setType("WEB");
      }
    } else if(url.contains("about:blank")) {
      result = new SwingCallHandlerResult();
      result.setResult(false);
      result.setType("WEB");
    } else if (url.startsWith(INTENT_PROTOCOL_START)) {  //intent/android  프로토콜

      final String[] intentInformationList = url.split(";");

      String intentUrl = URLDecoder.decode(url);

      try {

        try {

          // The browsable category is added and the component and selector are cleared, so the
          // parsed intent can reach only activities that accept browsable intents, not a named
          // component.
          Intent in = Intent.parseUri(url, 0);
          in.addCategory(Intent.CATEGORY_BROWSABLE);
          in.setComponent(null);
          in.setSelector(null);
          context.startActivity(in);

        } catch (ActivityNotFoundException e) {

          String packageName = null;
          // If several segments contain "package=", the last one wins.
          for (String info : intentInformationList) {
            if (info.indexOf("package=") >= 0) {
              packageName = info.replace("package=", "");
            }
          }
          if (packageName != null) {

            // Opens the store listing for the missing app; either way the method returns false.
            Uri uri = Uri.parse(GOOGLE_PLAY_STORE_PREFIX + packageName);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(it);

          }
          result = new SwingCallHandlerResult();
          result.setResult(false);
          result.setType("WEB");
          return result;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

    }
    else if( url.startsWith( schemeUrl+":" ) ) {//일반스키마처리

      try {
        Intent intent = new Intent( Intent.ACTION_VIEW );
        intent.setData( Uri.parse(url) );
        context.startActivity(intent);
      } catch(Exception e){
        e.printStackTrace();
      }

    }
    else {
      result = new SwingCallHandlerResult();
      result.setResult(false);
      result.setType("WEB");
    }

    // intent and scheme branches that did not decide a result count as handled
    if (result == null) {
      result = new SwingCallHandlerResult();
      result.setResult(true);
      result.setType("WEB");
    }

    return result;
  }
}
