/*
 * Plays a randomised birdsong soundscape that now and then adds farm animals. Each scheduleNext
 * call picks the next sound and queues a DelayedAction on the base class's timer queue. When that
 * action fires it plays the sound and calls scheduleNext again, so the chain runs until onStop
 * removes the pending action. While soundEnabled is true, the first 15 seconds fade in linearly.
 */
package app.alarm.sound;

import app.datetime.DelayedAction;
import app.math.HexUtil;
import app.random.RandomUtils;

import sound.SoundEngine;

public class AnimalSoundPlayer extends BaseAlarmSound {
    private static final int[] TWEET_IDS = new int[]{1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14};
    private DelayedAction pendingSound;
    private float fadeFactor = 0f;
    private long startTime;

    public AnimalSoundPlayer(SoundEngine controller) {
        super(controller);
    }

    private void scheduleNext() {
        // The gap before the next sound is random in [0, 2000) ms.
        final long nextDelay = (long) (Math.random() * 2000);

        long elapsed = System.currentTimeMillis() - startTime;
        boolean earlyStage = soundEnabled && elapsed <= 15000;
        boolean isAnimal = false;
        String name = null;

        if (earlyStage) {
            if (soundEnabled) {
                // Linear fade-in: 7.5 s after start gives a factor of 0.5.
                fadeFactor = elapsed / 15000f;
            }
        } else {
            fadeFactor = 1f;
            // Only after the early stage: 5% of sounds are animals, split by a second draw into 5%
            // horse_neigh, 15% moo, 70% rooster and 10% goat.
            if (Math.random() < 0.05) {
                double art = Math.random();
                isAnimal = true;

                if (art < 0.05) {
                    name = "horse_neigh-"
                            + HexUtil.padTwoDigits(RandomUtils.randomIntBetween(1, 2));

                } else if (art < 0.2) {
                    name = "moo-"
                            + HexUtil.padTwoDigits(RandomUtils.randomIntBetween(1, 4));

                } else if (art < 0.9) {
                    name = "rooster-"
                            + HexUtil.padTwoDigits(RandomUtils.randomIntBetween(1, 3));

                } else {
                    name = "goat";

                }
            }
        }

        float sndVol = 1f;
        int loops = 0;

        if (!isAnimal) {
            int number;
            // During the fade-in, 10% of tweets use variant 15 (70% of those) or variant 5 (30%);
            // all others take any entry of TWEET_IDS.
            if (earlyStage && Math.random() < 0.10) {
                if (Math.random() < 0.7) {
                    number = 15;
                } else {
                    number = 5;
                }
            } else {
                number = TWEET_IDS[RandomUtils.randomIntBetween(0, TWEET_IDS.length - 1)];
            }

            name = "multi_tweet-" + HexUtil.padTwoDigits(number);
            sndVol = 0.1f;
            // Variant 5 never loops. For the others, a draw below 0.3 sets loops to
            // randomIntBetween(2, 5) minus one; a draw below 0.02 instead sets it to
            // randomIntBetween(5, 8) minus one.
            if (number != 5) {
                float art = (float) Math.random();
                if (art < 0.3f) {
                    loops = RandomUtils.randomIntBetween(2, 5) - 1;

                    if (art < 0.02f) {
                        loops = RandomUtils.randomIntBetween(5, 8) - 1;
                    }
                }
            }
        }

        final String soundName = name;
        final float soundVolume = sndVol;
        final int replayCount = loops;

        pendingSound = new DelayedAction(nextDelay) {
            @Override
            public void run(boolean interrupted) {
                pendingSound = null;

                // An interrupted action neither plays nor reschedules, which ends the chain.
                if (interrupted) {
                    return;
                }

                playSound(soundName, soundVolume, replayCount);
                scheduleNext();
            }
        };

        notifier.add(pendingSound);
    }

    private void playSound(String name, float volume, int loops) {
        String fullName = "yolib/" + name;
        float stereoPan = RandomUtils.randomFloatBetween(-1f, 1f);

        // Gain is (r*0.5+0.1)*4 for r in [0,1), scaled by getVolume, the per-sound volume and
        // fadeFactor. For example, r=0.5 gives 1.4, and a tweet at full volume after the fade gets
        // 1.4*0.1 = 0.14.
        focus.startSound(fullName, (float) (((Math.random() * 0.5 + 0.1f) * 4) * getVolume() * volume * fadeFactor), stereoPan, loops);
    }

    @Override
    protected void onStart() {
        startTime = System.currentTimeMillis();
        scheduleNext();
    }

    @Override
    protected void onStop() {
        if (pendingSound != null) {
            notifier.remove(pendingSound);
        }
    }
}
