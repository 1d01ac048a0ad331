package com.talrivik.sdk.view;

/**
 * Adds nothing of its own; all behaviour comes from the com.renrolix.sdk parent of the same simple
 * name.
 */
public class KintIntentActivity extends com.renrolix.sdk.view.KintIntentActivity {
}
