/*
 * Checks that Store keeps one cookie per name across calls to addCookies. A name it already holds
 * is replaced where it stands, a new name goes to the end, and when one batch repeats a name the
 * later cookie wins.
 */
package api.internal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import okhttp3.Cookie;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

   @Test
   public void cookiesMergeByNameInPlaceAndTheLaterDuplicateWins() {
      Store store = Store.with(RuntimeEnvironment.getApplication());
      store.addCookies(Arrays.asList(cookie("a", "1"), cookie("b", "1")));
      // Trace: c=1 is appended after b, a=2 replaces a=1 in slot 0, then c=2 replaces c=1, which
      // gives a=2, b=1, c=2.
      store.addCookies(Arrays.asList(cookie("c", "1"), cookie("a", "2"), cookie("c", "2")));

      List<Cookie> cookies = store.getCookies();
      assertEquals(3, cookies.size());
      assertEquals("a=2", cookies.get(0).name() + "=" + cookies.get(0).value());
      assertEquals("b=1", cookies.get(1).name() + "=" + cookies.get(1).value());
      assertEquals("c=2", cookies.get(2).name() + "=" + cookies.get(2).value());
   }

   private static Cookie cookie(String name, String value) {
      return new Cookie.Builder().name(name).value(value).domain("127.0.0.1").build();
   }
}
