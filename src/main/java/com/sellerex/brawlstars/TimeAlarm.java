package com.sellerex.brawlstars;

/** The app's alarm receiver, handed to the engine by GameApp and registered in the manifest. */
public class TimeAlarm extends com.sellerex.titan.TimeAlarm {
}
