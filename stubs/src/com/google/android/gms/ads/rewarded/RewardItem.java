// Stands in for Google Mobile Ads' RewardItem (play-services-ads, not served here): the reward
// handed to OnUserEarnedRewardListener.
package com.google.android.gms.ads.rewarded;

public class RewardItem {
}
