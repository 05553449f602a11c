package com.dranoto.ee.service;

/**
 * The last finder of the older services' list: the base EventFinder search for the next event
 * that still needs a story, tried after the instant and vacation finders.
 */
@Deprecated
public class HighlightsEventFinderv2 extends EventFinder {
}
