package org.branono.lsclient.data;

/** A {@link LookupService} found by discovery to be authorative for a question. */
public interface AuthorativeLookupservice extends LookupService {
}
