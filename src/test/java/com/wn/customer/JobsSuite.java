package com.wn.customer;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * The job test classes in one fixed order, the same on every machine: they share one API server and chat host per
 * run, and a file system's listing order differs between machines.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ChatDeviceJobsTest.class, AccountJobsTest.class, BuyingJobsTest.class, WalletOrderJobsTest.class,
		LaunchTest.class, ChatMediaJobsTest.class, BrowsingJobsTest.class, ChatJobsTest.class, TaskJobsTest.class})
public class JobsSuite {
}
