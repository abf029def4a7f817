package com.tortabex.takescreenshot.gallery

/**
 * Posted when the gallery screen is destroyed.
 */
class GalleryClosedEvent  {
}
