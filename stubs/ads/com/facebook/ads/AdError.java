// Stand-in for the Facebook Audience Network SDK, which is not rebuilt here: no ad ever loads.
package com.facebook.ads;

public class AdError {
}
