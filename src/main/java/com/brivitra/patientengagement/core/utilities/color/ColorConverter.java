/*
 * Converts packed Android color ints to HUSL and back by chaining small value classes. RGB is
 * gamma-decoded to linear sRGB, multiplied into XYZ, mapped to CIE Luv, then turned into polar
 * LCH, and saturation is expressed as a percentage of the largest chroma the sRGB gamut allows at
 * that lightness and hue. The reverse path runs the same steps backwards and ends by rounding each
 * channel to a byte. getBoundingLines and the intersection helpers supply that gamut limit for
 * both directions, so the matrices and white-point constants must stay consistent with one
 * another. The pastel variant scales saturation by a hue-independent limit instead.
 */
package com.brivitra.patientengagement.core.utilities.color;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts colors between RGB, HUSL and LCH formats.
 */
public class ColorConverter {
    /**
     * Rows map XYZ to linear R, G and B; getBoundingLines reuses the same rows to find where each
     * channel reaches 0 or 1.
     */
    private static double[][] xyzToRgbMatrix = {
            { 3.2406, -1.5372, -0.4986 },
            { -0.9689, 1.8758, 0.0415 },
            { 0.0557, -0.204, 1.057 }
    };
    /**
     * The middle row produces Y, so it alone decides the lightness of a color.
     */
    private static double[][] rgbToXyzMatrix = {
            { 0.4124, 0.3576, 0.1805 },
            { 0.2126, 0.7152, 0.0722 },
            { 0.0193, 0.1192, 0.9505 }
    };
    private static double whiteLuminance = 1.0;
    /**
     * Reference u and v of the white point: subtracted in XYZ-to-Luv and added back in Luv-to-XYZ,
     * so both directions must use the same pair.
     */
    private static double whiteU = 0.19783000664283;
    private static double whiteV = 0.46831999493879;
    /**
     * Cut-off between the linear and cube-root lightness branches; kappa × epsilon ≈ 8, which is
     * the lightness cut used by yFromLightness.
     */
    private static double epsilon = 0.0088564516;
    private static double kappa = 903.2962962;

    /**
     * Distance from the origin along the ray at angle (radians) to the line v = m·u + b given as
     * {m, b}: solving r·sin = m·r·cos + b gives r = b / (sin − m·cos). A negative result means the
     * ray points away from the line.
     */
    private static double intersectLength(double angle, double[] line) {
        return line[1] / (Math.sin(angle) - line[0] * Math.cos(angle));
    }

    /**
     * Hue arrives in degrees. Of the six channel-limit lines, the nearest one the hue ray actually
     * reaches is the gamut edge; if the ray reaches none, Double.MAX_VALUE comes back.
     */
    private static double maxChroma(double l, double h) {
        double hr = h / 360 * Math.PI * 2;
        double min = Double.MAX_VALUE;
        List<double[]> lines = getBoundingLines(l);

        for (double[] line : lines) {
            double length = intersectLength(hr, line);
            if (length >= 0) {
                min = Math.min(min, length);
            }
        }

        return min;
    }

    /**
     * Radius of the largest circle under the first two bounding lines (the first channel's 0 and 1
     * limits) at this lightness, the same for every hue. For each line it takes the foot of the
     * perpendicular from the origin and measures its distance with vectorLength.
     */
    private static double maxChromaLimit(double l) {
        double min = Double.MAX_VALUE;
        List<double[]> lines = getBoundingLines(l);

        for (int i = 0; i < 2; i++) {
            double m1 = lines.get(i)[0];
            double b1 = lines.get(i)[1];

            double x = slopeBetween(new double[]{m1, b1}, new double[]{-1 / m1, 0});
            min = Math.min(min, vectorLength(new double[]{x, b1 + (x * m1)}));
        }

        return min;
    }

    /**
     * sRGB encoding of a linear channel; at or below the threshold the curve is the straight 12.92
     * segment.
     */
    private static double gammaCorrect(double c) {
        if (c <= 0.0031308)
            return 12.92 * c;
        else
            return 1.055 * Math.pow(c, 1 / 2.4) - 0.055;
    }

    /**
     * Inverse of gammaCorrect: maps a 0–1 encoded channel back to linear light.
     */
    private static double gammaDecode(double c) {
        if (c > 0.04045)
            return Math.pow((c + 0.055) / (1 + 0.055), 2.4);
        else
            return c / 12.92;
    }

    /**
     * With p2 = {−1/m, 0} and p1 = {m, b}, this returns the x where y = m·x + b meets y = −x/m,
     * that is b / (−1/m − m), rather than a slope.
     */
    private static double slopeBetween(double[] p1, double[] p2) {
        return (p1[1] - p2[1]) / (p2[0] - p1[0]);
    }

    private static double vectorLength(double[] p) {
        return Math.sqrt(Math.pow(p[0], 2) + Math.pow(p[1], 2));
    }

    /**
     * Returns six lines {slope, intercept} in the u–v plane, two per RGB channel: t = 0 where the
     * channel hits 0 and t = 1 where it hits 1, at lightness l. sub2 is the Y for that lightness
     * (116³ = 1560896), with the linear branch for dark values.
     */
    private static List<double[]> getBoundingLines(double l) {
        List<double[]> result = new ArrayList<>();
        double sub1 = Math.pow(l + 16, 3) / 1560896;
        double sub2 = sub1 > epsilon ? sub1 : l / kappa;

        for (int channel = 0; channel < 3; channel++) {
            double m1 = xyzToRgbMatrix[channel][0];
            double m2 = xyzToRgbMatrix[channel][1];
            double m3 = xyzToRgbMatrix[channel][2];

            for (int t = 0; t < 2; t++) {
                double top1 = (284517 * m1 - 94839 * m3) * sub2;
                double top2 = (838422 * m3 + 769860 * m2 + 731718 * m1) * l * sub2 - 769860 * t * l;
                double bottom = (632260 * m3 - 126452 * m2) * sub2 + 126452 * t;

                result.add(new double[]{top1 / bottom, top2 / bottom});
            }
        }

        return result;
    }

    /**
     * Sums over a's length, so b must be at least as long as a.
     */
    private static double dot(double[] a, double[] b) {
        double sum = 0;

        for (int i = 0; i < a.length; i++) {
            sum += a[i] * b[i];
        }

        return sum;
    }

    /**
     * @param rgb color in rgb
     * @param percent 0 to 1
     * @return the lightened color in rgb
     */
    public static int lighten(int rgb, float percent){
        // Moves lightness toward 100 by the given fraction while hue and saturation stay:
        // lightness 40 with percent 0.5 becomes 40 + 60 × 0.5 = 70. Because saturation is
        // relative, chroma is rescaled to the gamut at the new lightness, and alpha is not
        // carried, so the result is opaque.
        HuslColor husl = fromRgb(rgb);
        double maxVal = 100;
        double newL =  husl.getLightness() + (maxVal-husl.getLightness())*percent;
        int lighterRgb = toRgb(new HuslColor(husl.getHue(), husl.getSaturation(), newL));

        return lighterRgb;
    }

    public static HuslColor fromRgb(int rgb) {
        // Only red, green and blue of the input are read; its alpha is ignored.
        return rgbToLch(new RGBColor(rgb)).toHusl();
    }
    public static int toRgb(HuslColor husl) {
        return lchToRgb(huslToLch(husl)).toArgb();
    }

    private static LCHColor huslToLch(HuslColor c) {
        double h = c.getHue();
        double s = c.getSaturation();
        double l = c.getLightness();

        // Lightness within 1e-7 of either end is treated as pure white or black with zero chroma,
        // since the gamut shrinks to a point there. Otherwise saturation 50 with a maximum chroma
        // of 80 gives chroma 40.
        if (l > 99.9999999) {
            return new LCHColor(100, 0, h);
        } else if (l < 0.00000001) {
            return new LCHColor(0, 0, h);
        } else {
            double max = maxChroma(l, h);
            double chroma = max / 100 * s;
            return new LCHColor(l, chroma, h);
        }
    }

    /**
     * Other names under which callers convert between RGB and HUSL.
     */
    public static HuslColor rgbToHusl(int rgb) {
        return fromRgb(rgb);
    }

    public static HuslColor colorToHusl(int color) {
        return fromRgb(color);
    }

    public static int huslToRgb(HuslColor husl) {
        return toRgb(husl);
    }

    public static int huslToColor(HuslColor husl) {
        return toRgb(husl);
    }

    /**
     * Background colors use the pastel (HUSLp) conversion, which keeps their chroma even across hues.
     */
    public static int huslToBackgroundColor(HuslColor husl) {
        return toPastelRgb(husl);
    }

    public static int toPastelRgb(HuslColor husl) {
        return lchToRgb(huslpToLch(husl)).toArgb();
    }

    private static LCHColor huslpToLch(HuslColor c) {
        // huslToLch is called only for its lightness, which is snapped to 0 or 100 at the
        // extremes. The chroma limit then comes from maxChromaLimit, so equal saturation gives
        // equal chroma at every hue, while the returned lightness is the unsnapped input.
        LCHColor lch = huslToLch(c);
        double max = maxChromaLimit(lch.lightness);
        double c2 = max / 100 * c.getSaturation();
        return new LCHColor(c.getLightness(), c2, c.getHue());
    }

    private static RGBColor lchToRgb(LCHColor c) {
        return c.toLuv().toXyz().toRgb();
    }


    private static LCHColor rgbToLch(RGBColor c) {
        return c.toXyz().toLuv().toLch();
    }

    /**
     * Math.round works on the scaled value, so a tie such as 0.0005 at three digits rounds up to
     * 0.001.
     */
    private static double roundTo(double value, int digits) {
        double factor = Math.pow(10, digits);
        return Math.round(value * factor) / factor;
    }

    private static class LCHColor {
        private double lightness, chroma, hue;

        private HuslColor toHusl() {
            // Inverse of huslToLch: chroma becomes a percentage of maxChroma for this lightness
            // and hue, using the same white and black cut-offs.
            if (lightness > 99.9999999) {
                return new HuslColor(hue, 0, 100);
            } else if (lightness < 0.00000001) {
                return new HuslColor(hue, 0, 0);
            } else {
                return new HuslColor(hue, chroma / maxChroma(lightness, hue) * 100, lightness);
            }
        }

        private LUVColor toLuv() {
            double radians = this.hue / 360 * 2 * Math.PI;
            double u = Math.cos(radians) * chroma;
            double v = Math.sin(radians) * chroma;
            return new LUVColor(this.lightness, u, v);
        }

        private LCHColor(double lightness, double chroma, double hue) {
            this.lightness = lightness;
            this.chroma = chroma;
            this.hue = hue;
        }
    }

    private static class LUVColor {
        private double lightness, u, v;

        private static double yFromLightness(double l) {
            // The linear branch for dark values mirrors the epsilon branch in lightnessFromY.
            if (l <= 8) {
                return whiteLuminance * l / kappa;
            } else {
                return whiteLuminance * Math.pow((l + 16) / 116, 3);
            }
        }

        /**
         * Chroma below 1e-8 has no meaningful hue, so hue is set to 0; otherwise atan2 gives
         * −180..180 degrees and negatives are shifted into 0..360.
         */
        private LCHColor toLch() {
            double c = Math.sqrt(u * u + v * v);
            double h;

            if (c < 0.00000001) {
                h = 0;
            } else {
                h = Math.atan2(v, u) * 180 / Math.PI;
                if (h < 0) {
                    h += 360;
                }
            }

            return new LCHColor(this.lightness, c, h);
        }

        private XYZColor toXyz() {
            // Black is returned directly because the u and v steps below divide by 13 × lightness.
            if(lightness == 0)
                return new XYZColor(0,0,0);

            double u = this.u / (13 * lightness) + whiteU;
            double v = this.v / (13 * lightness) + whiteV;
            double y = yFromLightness(lightness);
            // Solves the Luv chromaticity relations for X and then Z from the recovered u, v and
            // Y.
            double x = 0 - (9 * y * u) / ((u - 4) * v - u * v);
            double z = (9 * y - 15 * v * y - v * x) / (3 * v);

            return new XYZColor(x, y, z);
        }

        private LUVColor(double lightness, double u, double v) {
            this.lightness = lightness;
            this.u = u;
            this.v = v;
        }
    }

    private static class XYZColor {
        private double xValue, yValue, zValue;

        private static double lightnessFromY(double y) {
            if (y <= epsilon) {
                return y / whiteLuminance * kappa;
            } else {
                return 116 * Math.pow(y / whiteLuminance, 1.0 / 3.0) - 16;
            }
        }

        private double[] toArray() {
            return new double[] {xValue, yValue, zValue };
        }

        private LUVColor toLuv() {
            // For black the divider is 0 and varU and varV become NaN, but Y = 0 gives lightness
            // 0, so the early return keeps the NaNs out of the result.
            double divider = xValue + (15 * yValue) + (3 * zValue);
            double varU = 4 * xValue / divider;
            double varV = 9 * yValue / divider;
            double l = lightnessFromY(yValue);

            if (l == 0) {
                return new LUVColor(0, 0, 0);
            } else {
                double u = 13 * l * (varU - whiteU);
                double v = 13 * l * (varV - whiteV);
                return new LUVColor(l, u, v);
            }
        }

        private RGBColor toRgb() {
            // Each output channel is one matrix row dotted with XYZ, then sRGB-encoded by
            // gammaCorrect.
            double r = dot(xyzToRgbMatrix[0], toArray());
            double g = dot(xyzToRgbMatrix[1], toArray());
            double b = dot(xyzToRgbMatrix[2], toArray());

            return new RGBColor(gammaCorrect(r), gammaCorrect(g), gammaCorrect(b));
        }

        private XYZColor(double x, double y, double z) {
            this.xValue = x;
            this.yValue = y;
            this.zValue = z;
        }
    }

    private static class RGBColor {
        /**
         * Hold the 0–1 encoded channel values; toXyz decodes them with gammaDecode before the
         * matrix.
         */
        private double redLinear, greenLinear, blueLinear;

        private static int toByte(double c) {
            // Rounds to three decimals before scaling: 0.50049 becomes 0.5, then 127.5, then 128.
            return (int) Math.round(ColorConverter.roundTo(c, 3) * 255);
        }

        private RGBColor(double r, double g, double b) {
            this.redLinear = r;
            this.greenLinear = g;
            this.blueLinear = b;
        }

        private XYZColor toXyz() {
            double[] steps = new double[]{gammaDecode(redLinear), gammaDecode(greenLinear), gammaDecode(blueLinear)};
            double x = dot(rgbToXyzMatrix[0], steps);
            double y = dot(rgbToXyzMatrix[1], steps);
            double z = dot(rgbToXyzMatrix[2], steps);

            return new XYZColor(x, y, z);

        }

        private static double normalize(int v) {
            return v / 255.0;
        }

        private RGBColor(int rgb) {
            // Color.red, green and blue each extract a 0–255 channel; alpha is dropped here.
            int r = Color.red(rgb);
            int g = Color.green(rgb);
            int b = Color.blue(rgb);

            this.redLinear = normalize(r);
            this.greenLinear = normalize(g);
            this.blueLinear = normalize(b);
        }

        private int toArgb() {
            // Color.rgb packs the three bytes with alpha 0xFF.
            return Color.rgb(toByte(redLinear), toByte(greenLinear), toByte(blueLinear));
        }
    }
}
