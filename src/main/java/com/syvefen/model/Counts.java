package com.syvefen.model;

/**
 * A user's counts as the old user JSON carries them; nothing reads them.
 */
public class Counts {
}
