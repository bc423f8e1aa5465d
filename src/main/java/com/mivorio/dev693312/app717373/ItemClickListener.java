/*
 * Called with the position of the photo that was clicked.
 */
package com.mivorio.dev693312.app717373;

public interface ItemClickListener {
    void openPhotoContent(int position);
}
