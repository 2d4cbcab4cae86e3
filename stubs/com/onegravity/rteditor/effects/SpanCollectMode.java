/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor.effects;

/**
 * How spans at the edges of a selection are collected: EXACT takes every span that touches the
 * range; SPAN_FLAGS takes a span at a cursor only where its flags let typed text join it.
 */
public enum SpanCollectMode {
    SPAN_FLAGS, EXACT
}
