/*
 * Helpers on double arrays: cosine similarity with its private norm, which TrackStatistics uses,
 * plus element-wise exp, division by a constant, a sum and sum-normalization, where the divisors
 * substitute 1e-10 for a non-positive value.
 */
package com.draradex.locationengine.math;

/**
 * static util functions.
 */
public final class VectorMath
{
    /**
     * computes vector's l2 norm.
     */
    private static double l2Norm(double[] vector)
    {
        double l2Norm = 0;

        for (int i = 0; i < vector.length; ++i) {
            l2Norm += vector[i] * vector[i];
        }

        l2Norm = Math.sqrt(l2Norm);

        return l2Norm;
    }

    /**
     * computes cosine similarity between two vectors.
     */
    public static double cosineSimilarity(double[] vector1, double[] vector2)
    {
        // Vectors of different lengths throw instead of being compared over a shared prefix.
        if (vector1.length != vector2.length) {
            throw new RuntimeException("vectors have incompatible dimensions");
        }

        double dotProduct = 0;

        for (int i = 0; i < vector1.length; ++i) {
            dotProduct += vector1[i] * vector2[i];
        }

        double l2Norm1 = l2Norm(vector1);
        double l2Norm2 = l2Norm(vector2);

        // The 1e-10 on each norm turns a zero vector into a result of 0 instead of NaN; (1,0) and
        // (2,0) give 2/1/2 ≈ 1.
        return (dotProduct / (l2Norm1 + 1e-10)) / (l2Norm2 + 1e-10);
    }

    public static double[] exp(double[] vector)
    {
        double[] exponentiated = new double[vector.length];

        for (int i = 0; i < vector.length; ++i) {
            exponentiated[i] = Math.exp(vector[i]);
        }

        return exponentiated;
    }

    public static double[] scale(double[] vector, double constant)
    {
        // The result always has four elements, taken from the first four of vector.
        double[] scaled = new double[4];

        for (int i = 0; i < 4; ++i) {
            double term = vector[i];

            scaled[i] = term / ((constant > 0) ? constant : 1e-10);
        }

        return scaled;
    }

    public static double sum(double[] vector)
    {
        double sum = 0;

        for (int i = 0; i < vector.length; ++i) {
            sum += vector[i];
        }

        return sum;
    }

    public static double[] normalizeToSum(double[] vector)
    {
        // Divides in place and returns the same array: {1,3} becomes {0.25,0.75}; a sum of 0 or
        // less is replaced by 1e-10.
        double sum = sum(vector);

        for (int i = 0; i < vector.length; ++i) {
            vector[i] /= ((sum > 0) ? sum : 1e-10);
        }

        return vector;
    }
}
