/*
 * WebChromeClient for SwingWebView. Progress and titles go to the event interface; window creation
 * and closing go to SwingWebViewControl; file-input requests open a chooser that combines a
 * content picker with camera photo and video capture; HTML5 fullscreen video is shown in a holder
 * on top of the decor view. The file callback is kept here and the capture URIs on the control, so
 * the activity's result handling can read both after the chooser returns. When permissions are
 * missing, a static callback waits for the activity's permission result before opening the
 * chooser.
 */
package com.belvirio.swing.ui.control.webview;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.belvirio.swing.ui.control.webview.handler.WebViewChromeEventInterface;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 진행률과 제목, 팝업 창, 파일 선택, 전체화면 동영상을 맡는다.
 */
public class SwingWebChromeClient extends WebChromeClient {

    /** MainActivity 의 FILECHOOSER_LOLLIPOP_REQ_CODE */
    private static final int FILECHOOSER_REQ_CODE = 2;
    /**
     * doResult reacts only to this code; results with any other code leave the pending callback in
     * place.
     */
    private static final int PERMISSION_REQ_CODE = 3;

    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    public interface PermissionCallBackInterface {
        void doResult(int requestCode, String[] permissions, int[] grantResults);
    }

    /** 권한 요청 결과를 받을 곳. MainActivity 의 onRequestPermissionsResult 가 넘겨준다. */
    public static PermissionCallBackInterface permissionCallBackInterface;

    private SwingWebViewControl control;
    private WebViewChromeEventInterface eventInterface;
    private ToggledFullscreenCallback toggledFullscreenCallback;
    /**
     * Callback for the pre-Lollipop file input, only read and written through the accessors here.
     */
    private ValueCallback<Uri> filePathCallbackNormal;
    /**
     * The one pending Lollipop file-input callback; each new request replaces it, and the
     * activity's result handling is expected to answer it.
     */
    private ValueCallback<Uri[]> filePathCallbackLollipop;

    /**
     * Non-null exactly while a custom view is shown; both show and hide use it as their guard.
     */
    private FrameLayout fullscreenContainer;
    private CustomViewCallback customViewCallback;

    public SwingWebChromeClient(SwingWebViewControl control, WebViewChromeEventInterface eventInterface) {
        this.control = control;
        this.eventInterface = eventInterface;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        toggledFullscreenCallback = callback;
    }

    public ValueCallback<Uri> getFilePathCallbackNormal() {
        return filePathCallbackNormal;
    }

    public void setFilePathCallbackNormal(ValueCallback<Uri> filePathCallbackNormal) {
        this.filePathCallbackNormal = filePathCallbackNormal;
    }

    public ValueCallback<Uri[]> getFilePathCallbackLollipop() {
        return filePathCallbackLollipop;
    }

    public void setFilePathCallbackLollipop(ValueCallback<Uri[]> filePathCallbackLollipop) {
        this.filePathCallbackLollipop = filePathCallbackLollipop;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        eventInterface.onProgressChanged(view, newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        eventInterface.onReceivedTitle(view, title);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // Returning true commits to creating the window; WebView then expects resultMsg to be sent
        // with the new view, which is left to createPopupWindow.
        control.createPopupWindow(view, isDialog, resultMsg);
        return true;
    }

    @Override
    public void onCloseWindow(WebView window) {
        control.closeSubWebView();
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, final FileChooserParams fileChooserParams) {
        // An earlier request that was never answered gets null first, so that page's file input is
        // not left waiting.
        if (filePathCallbackLollipop != null) {
            filePathCallbackLollipop.onReceiveValue(null);
        }
        filePathCallbackLollipop = filePathCallback;

        final Activity activity = control.getActivity();
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // Camera plus both storage permissions are needed, since capture files are written to
        // public Downloads.
        if (control.hasPermissions(activity, permissions)) {
            startChooser(activity, fileChooserParams);
        } else {
            // 권한 응답 뒤에 선택 화면을 띄운다.
            permissionCallBackInterface = new PermissionCallBackInterface() {
                @Override
                public void doResult(int requestCode, String[] permissions, int[] grantResults) {
                    if (requestCode == PERMISSION_REQ_CODE) {
                        // Cleared before opening the chooser so a repeated result with the same
                        // code opens nothing more.
                        permissionCallBackInterface = null;
                        startChooser(activity, fileChooserParams);
                    }
                }
            };
            ActivityCompat.requestPermissions(activity, permissions, PERMISSION_REQ_CODE);
        }
        // true tells WebView this client owns filePathCallback and will answer it.
        return true;
    }

    private void startChooser(Activity activity, FileChooserParams params) {
        Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        String[] acceptTypes = params != null ? params.getAcceptTypes() : null;
        contentIntent.setType(acceptTypes != null && acceptTypes.length > 0 && !acceptTypes[0].isEmpty() ? acceptTypes[0] : "*/*");
        if (params != null && params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
            contentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        List<Intent> captureIntents = new ArrayList<>();
        // Each capture URI is stored on the control before launch so the result can be found
        // later; if one cannot be made, that capture option is just left out.
        Uri imageUri = captureUri(activity, ".jpg");
        if (imageUri != null) {
            control.setCameraImageUri(imageUri);
            captureIntents.add(captureIntent(MediaStore.ACTION_IMAGE_CAPTURE, imageUri));
        }
        Uri videoUri = captureUri(activity, ".mp4");
        if (videoUri != null) {
            control.setVideoCaptureImageUri(videoUri);
            captureIntents.add(captureIntent(MediaStore.ACTION_VIDEO_CAPTURE, videoUri));
        }

        // The content picker is the main choice and the capture intents are extra entries; a null
        // title uses the system's default.
        Intent chooser = Intent.createChooser(contentIntent, null);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, captureIntents.toArray(new Intent[0]));
        activity.startActivityForResult(chooser, FILECHOOSER_REQ_CODE);
    }

    private Intent captureIntent(String action, Uri output) {
        Intent intent = new Intent(action);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // The grants let the camera app write to the provider URI it does not own.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    private Uri captureUri(Activity activity, String suffix) {
        try {
            // createTempFile reserves a unique name like capture_<random>.jpg in public Downloads,
            // creating the folder first if needed.
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            dir.mkdirs();
            File file = File.createTempFile("capture_", suffix, dir);
            // 찍지 않은 사진은 없는 파일로 남도록 자리만 잡는다: 앱의 GenericFileProvider 는 그런 파일에 행을 답하지 않는다.
            file.delete();
            // The authority matches GenericFileProvider; FileProvider throws
            // IllegalArgumentException when the file lies outside its configured paths.
            return FileProvider.getUriForFile(activity, activity.getPackageName() + ".HelperClasses.GenericFileProvider", file);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second show while fullscreen is refused at once by reporting the new view hidden, so
        // there is only ever one container.
        if (fullscreenContainer != null) {
            callback.onCustomViewHidden();
            return;
        }
        Activity activity = control.getActivity();
        // The container is added to the decor view so it covers the whole window, including the
        // web view's own layout.
        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
        fullscreenContainer = new SwingWebViewControl.FullscreenHolder(activity);
        fullscreenContainer.addView(view, SwingWebViewControl.COVER_SCREEN_PARAMS);
        decor.addView(fullscreenContainer, SwingWebViewControl.COVER_SCREEN_PARAMS);
        // Kept so WebView can be told when fullscreen ends.
        customViewCallback = callback;
        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    @Override
    public void onHideCustomView() {
        if (fullscreenContainer == null) {
            return;
        }
        ((ViewGroup) fullscreenContainer.getParent()).removeView(fullscreenContainer);
        fullscreenContainer = null;
        // WebView is told the custom view is gone only after it is off screen, then the callback
        // is dropped so hide cannot run twice.
        customViewCallback.onCustomViewHidden();
        customViewCallback = null;
        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(false);
        }
    }
}
