// Stand-in for Minecraft's RandomSource: a seeded random number source.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource m_216335_(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public int m_188503_(int bound) {
                return random.nextInt(bound);
            }

            @Override
            public double m_188500_() {
                return random.nextDouble();
            }

            @Override
            public float m_188501_() {
                return random.nextFloat();
            }

            @Override
            public long m_188505_() {
                return random.nextLong();
            }
        };
    }

    static RandomSource m_216327_() {
        return m_216335_(System.nanoTime());
    }

    int m_188503_(int bound);

    double m_188500_();

    float m_188501_();

    long m_188505_();
}
