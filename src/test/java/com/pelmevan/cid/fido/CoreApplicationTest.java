/*
 * Exercises CoreApplication's static account store and server-environment settings against
 * Robolectric's application context and its default shared preferences. setUp hands that context
 * to CoreApplication before any call. The tests then read the preferences back to see what
 * setCidServerEnv, setSponsorCidEnv and setCidServerEnvByCidProfile derived from a URL: host and
 * path, port and secure flag. A third test walks the list of registered FIDO account names from
 * empty to cleared.
 */
package com.pelmevan.cid.fido;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelmevan.cid.fido.db.CidAccount;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreApplicationTest {

    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Every static store and settings call in the tests uses this context, so it is set before
        // any of them.
        CoreApplication.setContext(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Test
    public void accountStoreInsertsUpdatesListsAndDeletes() {
        CoreApplication.insertCidAccount(new CidAccount("work", "ann", "ENV1", "https://one.example", "app1"), context);
        CoreApplication.insertCidAccount(new CidAccount("home", "bob", "ENV2", "http://two.example:8080", "app2"), context);
        // Updating by the profile "work" replaces that account's login id instead of adding a row,
        // so the list stays at two entries and the first one carries the new login id.
        CoreApplication.updateCidAccount(new CidAccount("work", "ann2", "ENV1", "https://one.example", "app1"), context);

        List<CidAccount> all = CoreApplication.getAllCidAccounts(context);
        assertEquals(2, all.size());
        assertEquals("ann2", all.get(0).getClientLoginId());
        assertEquals("http://two.example:8080", CoreApplication.getRpUrlByClientEnvId("ENV2", context));

        // Selecting the profile "home" copies that account's environment and URL into the
        // settings, and the URL's explicit port 8080 ends up in pref_server_port.
        CoreApplication.setCidServerEnvByCidProfile("home", context);
        assertEquals("ENV2", CoreApplication.getCidServerEnv());
        assertEquals("8080", prefs.getString("pref_server_port", null));

        CoreApplication.deleteCidAccount("work", context);
        assertNull(CoreApplication.getCidAccount("work", context));
        assertEquals(1, CoreApplication.getAllCidAccounts(context).size());
        assertEquals("home", CoreApplication.getAllCidAccounts(context).get(0).getCidProfile());
    }

    @Test
    public void serverEnvironmentStoresUrlPortAndSecureFlag() {
        CoreApplication.setCidServerEnv("ENV1", "https://rp.example/cid");
        assertEquals("ENV1", prefs.getString("pref_cidfidoenv", null));
        assertEquals("https://rp.example/cid", CoreApplication.getCidServerRPUrl());
        // The scheme is dropped from pref_server_url while the full URL stays available from
        // getCidServerRPUrl.
        assertEquals("rp.example/cid", prefs.getString("pref_server_url", null));
        // An https URL with no port is stored with port "443" and the secure flag set.
        assertEquals("443", prefs.getString("pref_server_port", null));
        assertTrue(prefs.getBoolean("pref_server_secure", false));

        CoreApplication.setSponsorCidEnv("http://10.0.2.2/rp");
        // setSponsorCidEnv also switches the environment name to "DEFAULT", whatever was set
        // before.
        assertEquals("DEFAULT", CoreApplication.getCidServerEnv());
        assertEquals("10.0.2.2/rp", prefs.getString("pref_server_url", null));
        // An http URL with no port is stored as port "-1", not "80", and the secure flag is
        // cleared.
        assertEquals("-1", prefs.getString("pref_server_port", null));
        assertFalse(prefs.getBoolean("pref_server_secure", true));

        // Both setters ignore a URL with a space in its host, so the environment name and RP URL
        // keep the values from the previous sponsor call.
        CoreApplication.setCidServerEnv("ENV9", "http://bad host/");
        CoreApplication.setSponsorCidEnv("https://bad host/");
        assertEquals("DEFAULT", CoreApplication.getCidServerEnv());
        assertEquals("http://10.0.2.2/rp", CoreApplication.getCidServerRPUrl());
    }

    @Test
    public void registeredFidoAccounts() {
        // Before any add the accessor returns null rather than an empty array, and clearing brings
        // it back to null.
        assertNull(CoreApplication.getRegisteredFidoAccounts());
        CoreApplication.addRegisteredFidoAccount("u1");
        CoreApplication.addRegisteredFidoAccount("u2");
        assertTrue(CoreApplication.removeRegisteredFidoAccount("u1"));
        // removeRegisteredFidoAccount reports whether the name was present, so removing the same
        // name twice gives true and then false.
        assertFalse(CoreApplication.removeRegisteredFidoAccount("u1"));
        assertArrayEquals(new String[] {"u2"}, CoreApplication.getRegisteredFidoAccounts());
        CoreApplication.clearRegisteredFidoAccounts();
        assertNull(CoreApplication.getRegisteredFidoAccounts());
    }
}
