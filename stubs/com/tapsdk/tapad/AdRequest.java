// Stand-in for the ad SDK's ad request (an ad service, not rebuilt).
package com.tapsdk.tapad;

public final class AdRequest {

    public long spaceId;
    public String rewardName;
    public int rewardAmount;

    public static final class Builder {
        private final AdRequest request = new AdRequest();

        public Builder withSpaceId(long spaceId) { request.spaceId = spaceId; return this; }
        public Builder withRewardName(String rewardName) { request.rewardName = rewardName; return this; }
        public Builder withRewardAmount(int rewardAmount) { request.rewardAmount = rewardAmount; return this; }
        public AdRequest build() { return request; }
    }
}
