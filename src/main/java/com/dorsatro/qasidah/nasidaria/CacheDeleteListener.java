/*
 * Result listener for deleting a merged cache file; it holds the service and the path but takes no
 * action on the outcome.
 */
package com.dorsatro.qasidah.nasidaria;

final class CacheDeleteListener implements FileDeleteTask.DeleteResultListener
{
    final String path;
    final AudioCacheService service;

    CacheDeleteListener(AudioCacheService service, String path)
    {
        this.service = service;
        this.path = path;
    }

    @Override
    public void onResult(boolean deleted)
    {
    }
}
