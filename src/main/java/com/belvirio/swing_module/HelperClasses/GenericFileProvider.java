package com.belvirio.swing_module.HelperClasses;

import android.support.v4.content.FileProvider;

/**
 * MainActivity.getFileUri 가 쓰는 "<package>.HelperClasses.GenericFileProvider" authority 의 provider.
 */
public class GenericFileProvider extends FileProvider {
}
