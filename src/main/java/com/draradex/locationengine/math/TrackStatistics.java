/*
 * Reduces a buffer of three-axis samples to single numbers: magnitude extremes, mean and sample
 * standard deviation, per-axis mean and variance, an index-weighted centroid length, and three
 * log-scaled shape scores (path tortuosity, angular diversity, turn entropy). Each method treats a
 * null buffer like an empty one and returns 0, or a zero vector, when there are too few samples.
 * The magnitude methods share the private magnitudes helper, which they call only after checking
 * that the count is positive. The log-scaled scores clamp their argument at 1e-10, so none of them
 * exceeds -ln(1e-10), about 23.03.
 */
package com.draradex.locationengine.math;

import com.draradex.locationengine.model.SensorBuffer;
import com.draradex.locationengine.model.SensorData;

/**
 * class for computing various inertial statistics.
 */
public final class TrackStatistics {
    /**
     * maximum magnitude.
     */
    public static double maxMagnitude(SensorBuffer samples) {
        // A null buffer counts as empty, and an empty one returns 0 rather than the
        // -Double.MAX_VALUE seed below.
        int length = (samples != null) ? samples.size : 0;

        double maxMagnitude = 0;

        if (length > 0) {
            // The first magnitude always beats this seed, and magnitudes are never negative, so
            // the result is the longest vector's length.
            maxMagnitude = -Double.MAX_VALUE;

            double magnitudes[] = magnitudes(samples);

            for (int i = 0; i < magnitudes.length; ++i) {
                if (magnitudes[i] > maxMagnitude) {
                    maxMagnitude = magnitudes[i];
                }
            }
        }

        return maxMagnitude;
    }

    /**
     * minimum magnitude.
     */
    public static double minMagnitude(SensorBuffer samples) {
        int length = (samples != null) ? samples.size : 0;

        double minMagnitude = 0;

        if (length > 0) {
            // The seed is replaced by the first magnitude, so a one-sample buffer returns that
            // sample's length.
            minMagnitude = Double.MAX_VALUE;

            double magnitudes[] = magnitudes(samples);

            for (int i = 0; i < magnitudes.length; ++i) {
                if (magnitudes[i] < minMagnitude) {
                    minMagnitude = magnitudes[i];
                }
            }
        }

        return minMagnitude;
    }

    /**
     * mean magnitude.
     */
    public static double meanMagnitude(SensorBuffer samples) {
        int length = (samples != null) ? samples.size : 0;

        double mean = 0;

        if (length > 0) {
            double magnitudes[] = magnitudes(samples);

            // Lengths are averaged, not the vectors: samples (3,4,0) and (0,0,1) have lengths 5
            // and 1, giving 3.
            mean = VectorMath.sum(magnitudes) / magnitudes.length;
        }

        return mean;
    }

    /**
     * magnitude standard deviation.
     */
    public static double magnitudeStdDev(SensorBuffer samples) {
        int length = (samples != null) ? samples.size : 0;

        double stddev = 0;

        // At least two samples are needed because the variance divides by n - 1; zero or one
        // sample gives 0.
        if (length > 1) {
            double mean = 0;

            double mean2 = 0;

            double stddev2 = 0;

            double magnitudes[] = magnitudes(samples);

            if (magnitudes.length > 1) {
                for (int i = 0; i < magnitudes.length; ++i) {
                    double magnitude = magnitudes[i];

                    mean += magnitude;
                    mean2 += magnitude * magnitude;
                }

                // One-pass sample variance (Σm² − (Σm)²/n)/(n − 1). Magnitudes 1 and 3 give (10 −
                // 16/2)/1 = 2, so the result is √2 ≈ 1.414.
                stddev2 = (mean2 - ((mean * mean) / magnitudes.length)) /
                        (magnitudes.length - 1);
            }

            stddev = Math.sqrt(stddev2);
        }

        return stddev;
    }

    /**
     * mean vector.
     */
    public static double[] meanVector(SensorBuffer samples) {
        // Stays the zero vector for a null or empty buffer; pathTortuosity uses this per-axis mean
        // as its centroid.
        double[] mean = new double[3];

        int length = (samples != null) ? samples.size : 0;

        if (length > 0) {
            for (int i = 0; i < length; ++i) {
                SensorData m = samples.get(i);

                mean[0] += m.x;
                mean[1] += m.y;
                mean[2] += m.z;
            }

            mean[0] /= length;
            mean[1] /= length;
            mean[2] /= length;
        }

        return mean;
    }

    /**
     * variance vector.
     */
    public static double[] varianceVector(SensorBuffer samples) {
        double[] variance = new double[3];

        int length = (samples != null) ? samples.size : 0;

        // Per-axis sample variance with the same one-pass formula as magnitudeStdDev; fewer than
        // two samples leaves the zero vector.
        if (length > 1) {
            double[] mean = new double[3];
            double[] mean2 = new double[3];

            double[] variance2 = new double[3];

            for (int i = 0; i < length; ++i) {
                SensorData m = samples.get(i);

                mean[0] += m.x;
                mean2[0] += m.x * m.x;

                mean[1] += m.y;
                mean2[1] += m.y * m.y;

                mean[2] += m.z;
                mean2[2] += m.z * m.z;
            }

            variance2[0] = (mean2[0] - ((mean[0] * mean[0]) / length)) / (length - 1);
            variance2[1] = (mean2[1] - ((mean[1] * mean[1]) / length)) / (length - 1);
            variance2[2] = (mean2[2] - ((mean[2] * mean[2]) / length)) / (length - 1);

            variance[0] = variance2[0];
            variance[1] = variance2[1];
            variance[2] = variance2[2];
        }

        return variance;
    }

    /**
     * magnitude of the index-weighted mean vector.
     */
    public static double centroidMagnitude(SensorBuffer samples)
    {
        int length = (samples != null) ? samples.size : 0;

        double centroidMagnitude = 0;

        if (length > 0) {
            double centroid[] = new double[3];
            double weight;

            for (int i = 0; i < length; ++i) {
                SensorData m = samples.get(i);

                // Weights run 1..n, so later samples count more, but the sums are divided by the
                // count rather than by the total weight: two samples (1,0,0) give centroid
                // (1.5,0,0) and a result of 1.5.
                weight = 1.0 * (i + 1);

                centroid[0] += (weight * m.x);
                centroid[1] += (weight * m.y);
                centroid[2] += (weight * m.z);
            }

            centroid[0] /= length;
            centroid[1] /= length;
            centroid[2] /= length;

            centroidMagnitude = Math.sqrt((centroid[0] * centroid[0]) + (centroid[1] * centroid[1]) + (centroid[2] * centroid[2]));
        }

        return centroidMagnitude;
    }

    /**
     * path tortuosity metric.
     */
    public static double pathTortuosity(SensorBuffer samples)
    {
        int length = (samples != null) ? samples.size : 0;

        double pathTortuosity = 0;

        if (length > 0) {
            // compute mean vector as circle centroid
            double[] centroid = meanVector(samples);

            // sum the magnitude of each measurement vector.
            double distanceWeightedSum = 0;

            for (int i = 0; i < length; ++i) {
                SensorData m = samples.get(i);

                // Sums each sample's own length, the mean of which is compared with the length of
                // the mean vector below.
                distanceWeightedSum += Math.sqrt((m.x * m.x) + (m.y * m.y) + (m.z * m.z));
            }

            // The 1e-10 keeps the ratio below finite when every sample is the zero vector.
            double averageDistance = ((distanceWeightedSum / length) + 1e-10);

            double averageCentroidDistance = Math.sqrt((centroid[0] * centroid[0]) + (centroid[1] * centroid[1]) + (centroid[2] * centroid[2]));

            // A mean vector is never longer than the mean of the lengths, so the ratio lies in
            // 0..1. Samples (1,0,0) and (−1,0,0) cancel, giving ratio 0 and score 0; samples all
            // pointing one way give a ratio near 1, clamped to 1e-10, and a score of about 23.03.
            pathTortuosity = -Math.log(Math.max(1 - (averageCentroidDistance / averageDistance), 1e-10));
        }

        return pathTortuosity;
    }

    /**
     * computes the angular diversity between all axes.
     */
    public static double angularDiversity(SensorBuffer samples) {
        int length = (samples != null) ? samples.size : 0;

        double angularDiversity = 0;

        if (length > 0) {
            // Laid out by axis: row 0 holds each sample's x offset from the first sample, rows 1
            // and 2 the y and z offsets; column 0 stays 0 because the loop starts at 1.
            double[][] vectors = new double[3][length];

            for (int i = 1; i < length; ++i) {
                vectors[0][i] = samples.get(i).x - samples.get(0).x;
                vectors[1][i] = samples.get(i).y - samples.get(0).y;
                vectors[2][i] = samples.get(i).z - samples.get(0).z;
            }

            double diversity = 0;

            double vectorCosineSimilarity = 0;

            // 1 - mean of abs(t12), abs(t13), abs(t23)
            vectorCosineSimilarity = Math.abs(VectorMath.cosineSimilarity(vectors[0], vectors[1])) / 3;
            // Each pair compares two whole per-axis series, and each absolute cosine is divided by
            // 3 so the three add up to their mean.
            diversity += vectorCosineSimilarity;

            vectorCosineSimilarity = Math.abs(VectorMath.cosineSimilarity(vectors[0], vectors[2])) / 3;
            diversity += vectorCosineSimilarity;

            vectorCosineSimilarity = Math.abs(VectorMath.cosineSimilarity(vectors[1], vectors[2])) / 3;
            diversity += vectorCosineSimilarity;

            // Axes moving in lockstep give an absolute cosine of 1 per pair, diversity 0, clamped
            // to a score of about 23.03; uncorrelated axes give 0. A single sample leaves all rows
            // zero, so each cosine is 0 and the score 0.
            diversity = 1 - diversity;

            angularDiversity = -Math.log(Math.max(diversity, 1e-10));
        }

        return angularDiversity;
    }

    /**
     * computes an entropy measure of the turns in a segment.
     */
    public static double turnEntropy(SensorBuffer samples) {
        int length = (samples != null) ? samples.size : 0;

        double turnEntropy = 0;

        if (length > 2) {
            // Laid out by sample: row i is sample i's offset from sample 0, and row 0 stays zero;
            // three samples are needed so at least one pair of rows 1 and 2 can be compared.
            double[][] vectors = new double[length][3];

            for (int i = 1; i < length; ++i) {
                vectors[i][0] = samples.get(i).x - samples.get(0).x;
                vectors[i][1] = samples.get(i).y - samples.get(0).y;
                vectors[i][2] = samples.get(i).z - samples.get(0).z;
            }

            double entropy = 0;

            for (int i = 2; i < length; ++i) {
                double turnDiversity =
                        Math.abs(VectorMath.cosineSimilarity(vectors[i], vectors[i - 1]));

                // Each of the length − 2 consecutive pairs adds its absolute cosine divided by
                // length − 2, so entropy ends as their mean. With three samples and offsets
                // (1,0,0) and (2,0,0) the cosine is 1 and the score clamps to about 23.03;
                // perpendicular offsets give 0.
                entropy += (turnDiversity / (length - 2));
            }

            entropy = -Math.log(Math.max(1 - entropy, 1e-10));

            turnEntropy = entropy;
        }

        return turnEntropy;
    }

    /**
     * Returns null for a null or empty buffer, which is why every caller checks the count first;
     * otherwise one Euclidean length per sample in buffer order.
     */
    private static double[] magnitudes(SensorBuffer samples) {
        int length = (samples != null) ? samples.size : 0;

        double[] magnitudes = null;

        if (length > 0) {
            magnitudes = new double[length];

            for (int i = 0; i < length; ++i) {
                SensorData m = samples.get(i);

                double x = m.x;
                double y = m.y;
                double z = m.z;

                magnitudes[i] = Math.sqrt((x * x) + (y * y) + (z * z));
            }
        }

        return magnitudes;
    }
}
