package com.prirovio.rcp.upgrade;

import org.junit.platform.suite.api.SelectClasses;
import org.junit.platform.suite.api.Suite;

import com.prirovio.rcp.upgrade.favoritePlugins.FavoritesTest;

/** The tests share one running IDE: the startup check is looked at before the update changes it. */
@Suite
@SelectClasses({ StartupCheckTest.class, UpdateJobTest.class, FavoritesTest.class, StatsTest.class })
public class AllTests {
}
