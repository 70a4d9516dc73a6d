/*
 * Answers the optional-update dialog from MainActivity.onNewVersion. When its onSuccess is called,
 * it starts MainActivity.downloadUpdate with the file name and URL captured at construction; on
 * failure it does only what the base class does.
 */
package com.belvirio.swing_module.activity.main;

import com.belvirio.swing_module.system.network.CommonClientResponseHandler;

class UpdateDownloadResponseHandler extends CommonClientResponseHandler {
    final MainActivity mainActivity;

    final String fileName;
    final String downloadUrl;

    UpdateDownloadResponseHandler(MainActivity mainActivity, String fileName, String downloadUrl) {
        this.mainActivity = mainActivity;
        this.fileName = fileName;
        this.downloadUrl = downloadUrl;
    }



    @Override
    public void onSuccess() {

            super.onSuccess();
            mainActivity.downloadUpdate(mainActivity, fileName, downloadUrl);

    }

    @Override
    public void onFailure(String response) {
        super.onFailure(response);
    }
}
