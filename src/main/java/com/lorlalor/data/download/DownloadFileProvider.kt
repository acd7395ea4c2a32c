/*
 * Subclasses FileProvider without overrides, so all behavior comes from FileProvider itself.
 */
package com.lorlalor.data.download

import androidx.core.content.FileProvider

class DownloadFileProvider : FileProvider()
