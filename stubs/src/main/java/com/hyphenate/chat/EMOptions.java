// Stand-in for Hyphenate (Easemob) IM's EMOptions (IM service, cannot run here): the options handed
// to EMClient.init; the in-memory stand-in needs none.
package com.hyphenate.chat;

public class EMOptions {
}
