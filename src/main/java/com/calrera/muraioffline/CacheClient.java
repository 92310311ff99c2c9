package com.calrera.muraioffline;

/** Type of the screens' cache-client fields, which are only ever set to null. */
public class CacheClient {
}
