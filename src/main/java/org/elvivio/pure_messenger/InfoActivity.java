package org.elvivio.pure_messenger;

/**
 * The app's launcher entry: the paged help of HelpActivity. The configuration's "hide launcher
 * icon" disables this component only, so the help stays reachable from the configuration.
 */
public class InfoActivity extends HelpActivity {
}
