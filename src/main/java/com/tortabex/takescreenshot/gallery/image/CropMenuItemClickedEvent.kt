/*
 * Marker event with no data; ImageGalleryFragment receives it over EventBus to crop the visible
 * image.
 */
package com.tortabex.takescreenshot.gallery.image

class CropMenuItemClickedEvent
