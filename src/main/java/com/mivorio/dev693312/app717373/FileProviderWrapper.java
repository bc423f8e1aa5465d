/*
 * Subclasses the support FileProvider unchanged, giving a separate provider class.
 */
package com.mivorio.dev693312.app717373;

import android.support.v4.content.FileProvider;

public class FileProviderWrapper extends FileProvider
{
}
