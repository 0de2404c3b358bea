/*
 * Pins the message CommentValidator gives for each refused kind of comment, and shows that a
 * comment right at every limit is accepted with no message.
 */
package com.syvefen.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CommentValidatorTest {

    private final CommentValidator validator = new CommentValidator();

    @Test
    public void refusesWhatTheServiceRefuses() {
        assertEquals("The comment cannot be empty", validator.validate("").message);
        assertEquals("The total length of the comment cannot exceed 300 characters",
                validator.validate(new String(new char[301]).replace('\0', 'a')).message);
        assertEquals("The comment cannot contain more than 4 hashtags", validator.validate("#a #b #c #d #e").message);
        assertEquals("The comment cannot contain more than 1 URL", validator.validate("see http://a.io and http://b.io").message);
        assertEquals("The comment cannot consist of all capital letters", validator.validate("WOW").message);
        // Digits, spaces and punctuation don't save a comment whose letters are all capitals.
        assertEquals("The comment cannot consist of all capital letters", validator.validate("WOW, 2 CATS!").message);
        // https links count toward the one-URL limit just as http links do.
        assertEquals("The comment cannot contain more than 1 URL", validator.validate("see https://a.io and https://b.io").message);
    }

    @Test
    public void acceptsCommentsAtTheLimits() {
        // This prefix is 32 characters long, so 268 'a's pad it to exactly 300. The trailing space
        // keeps the padding from running into the URL.
        String text = "Four #a #b #c #d at http://a.io ";
        // 300 characters, 4 hashtags, 1 URL, not all capitals
        CommentValidator.ValidationResult result = validator.validate(
                text + new String(new char[300 - text.length()]).replace('\0', 'a'));
        assertTrue(result.valid);
        assertNull(result.message);
    }
}
