/*
 * Shows a Swing dialog of paired X/Y scroll bars that edit geometry parameters of a remote filter
 * and sends every change back to the remotable as a JSON-RPC text. The constructor first parses
 * the remotable's current RPC argument into the double fields, then builds the grid, and each bar
 * starts from those fields. From then on the fields are the single shared state. Every scroll bar
 * listener writes one field, refreshes its percentage label and calls updateFilterArgs, which
 * re-serializes all twelve pairs into one "update" request. Parsing must run before the UI is
 * built, or every bar would start at its default.
 */
package jalmera.parsec.remote;

import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.border.EmptyBorder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UGC filter control dialog.
 */
public class WUGCDialog extends WFilterDialog {
    /**
     * Label whose minimum and preferred size are fixed to fit a sample text rather than its
     * current text. This keeps the value columns from changing width while a bar moves, for
     * example between "5%" and "100%".
     */
    private static class WLabel extends JLabel {
        /**
         * Lazily computed size, null until the first getMinimumSize call and then reused for the
         * life of the label.
         */
        private Dimension minSize;
        /**
         * Sample text the size is measured against; every caller in this dialog passes "999%",
         * wide enough for any value the bars can produce.
         */
        private String maxText;

        public WLabel(String text, String maxText) {
            super(text);
            this.maxText = maxText;
        }

        /**
         * Measures maxText in the label's current font and adds the border insets on each side.
         * The result is cached, so a font or border change after the first layout does not resize
         * the label.
         */
        @Override
        public Dimension getMinimumSize() {
            if(minSize == null) {
                // Passing null makes getInsets allocate a fresh Insets holding the border insets
                // (zero if there is no border).
                Insets insets = getInsets(null);
                FontMetrics fontMetrics = getFontMetrics(getFont());
                // Worked case: with no border and a font where "999%" measures 30 pixels, the
                // width is 0 + 30 + 0 = 30 whatever text is shown.
                int width = insets.left + fontMetrics.stringWidth(maxText) + insets.right;
                int height = insets.top + fontMetrics.getHeight() + insets.bottom;
                minSize = new Dimension(width, height);
            }
            return minSize;
        }

        /**
         * Returning the minimum here too means GridBagLayout gives the label exactly the width of
         * maxText, regardless of its shown text.
         */
        @Override
        public Dimension getPreferredSize() {
            return getMinimumSize();
        }
    }

    /**
     * Scale factors are stored as plain fractions (1.0 means 100%); the bars show them multiplied
     * by 100. 1.0 is also the value restored when a scale pair cannot be parsed.
     */
    private double preScaleX = 1.0;
    private double preScaleY = 1.0;
    private double postScaleX = 1.0;
    private double postScaleY = 1.0;
    /**
     * Offsets and all later pairs default to 0.0 and are likewise stored as fractions of the
     * percent shown on their bars, e.g. 0.05 for 5%.
     */
    private double preOffsetX = 0.0;
    private double preOffsetY = 0.0;
    private double postOffsetX = 0.0;
    private double postOffsetY = 0.0;
    private double shearX = 0.0;
    private double shearY = 0.0;
    private double keystoneX = 0.0;
    private double keystoneY = 0.0;
    private double linearityX = 0.0;
    private double linearityY = 0.0;
    private double bowX = 0.0;
    private double bowY = 0.0;
    private double pincushionX = 0.0;
    private double pincushionY = 0.0;
    private double rotationX = 0.0;
    private double rotationY = 0.0;
    private double radLinearityX = 0.0;
    private double radLinearityY = 0.0;
    private double radSymmetryX = 0.0;
    private double radSymmetryY = 0.0;
    /**
     * Created inside buildEntryUI, so it stays null until the constructor has built the UI.
     */
    private WAlertIndicator alertIndicator;

    /**
     * Parse the arguments.
     */
    private void readFilterArgs() {
        // Reads getRemotable().getRPCArg() in three tolerant stages: whole text, request envelope,
        // then each pair on its own. Any failure at one stage only resets what that stage covers
        // to defaults, so the method never throws and always leaves every field set.
        JSONObject args;
        try {
            String argString = getRemotable().getRPCArg();
            // A null argument becomes the empty string, which JSONObject rejects, so it ends up as
            // an empty object in the catch below like any other unparsable text.
            if(argString == null)
                argString = "";
            args = new JSONObject(argString);
        } catch(Throwable t) {
            args = new JSONObject();
        }
        JSONObject params;
        try {
            // The text is only accepted as parameters when it is a JSON-RPC 2.0 envelope whose
            // method is "update", the same shape updateFilterArgs writes; anything else leaves
            // params empty.
            String s = args.getString("jsonrpc");
            if(!s.equals("2.0"))
                throw new JSONException("");
            s = args.getString("method");
            if(!s.equals("update"))
                throw new JSONException("");
            params = args.getJSONObject("params");
        } catch(Throwable t) {
            params = new JSONObject();
        }
        // Each pair is parsed independently, and the catch resets both X and Y together. A short
        // array like "preScale": [1.5] sets preScaleX to 1.5, then getDouble(1) throws and both
        // become 1.0 again. Elements past index 1 are ignored. Values are not range-checked here;
        // the bars clamp what they display later.
        try {
            JSONArray sd = params.getJSONArray("preScale");
            preScaleX = sd.getDouble(0);
            preScaleY = sd.getDouble(1);
        } catch(Throwable t) {
            preScaleX = 1.0;
            preScaleY = 1.0;
        }
        // Same pattern for the post-scale pair, with the identity 1.0 as its fallback.
        try {
            JSONArray sd = params.getJSONArray("postScale");
            postScaleX = sd.getDouble(0);
            postScaleY = sd.getDouble(1);
        } catch(Throwable t) {
            postScaleX = 1.0;
            postScaleY = 1.0;
        }
        // Offset pairs and every following pair fall back to 0.0 when missing or malformed.
        try {
            JSONArray sd = params.getJSONArray("preOffset");
            preOffsetX = sd.getDouble(0);
            preOffsetY = sd.getDouble(1);
        } catch(Throwable t) {
            preOffsetX = 0.0;
            preOffsetY = 0.0;
        }
        try {
            JSONArray sd = params.getJSONArray("postOffset");
            postOffsetX = sd.getDouble(0);
            postOffsetY = sd.getDouble(1);
        } catch(Throwable t) {
            postOffsetX = 0.0;
            postOffsetY = 0.0;
        }
        // The remaining pairs repeat the offset pattern key by key; each key here must match the
        // key written by updateFilterArgs for a saved value to survive a reopen.
        try {
            JSONArray sd = params.getJSONArray("shear");
            shearX = sd.getDouble(0);
            shearY = sd.getDouble(1);
        } catch(Throwable t) {
            shearX = 0.0;
            shearY = 0.0;
        }
        try {
            JSONArray sd = params.getJSONArray("keystone");
            keystoneX = sd.getDouble(0);
            keystoneY = sd.getDouble(1);
        } catch(Throwable t) {
            keystoneX = 0.0;
            keystoneY = 0.0;
        }
        try {
            JSONArray sd = params.getJSONArray("linearity");
            linearityX = sd.getDouble(0);
            linearityY = sd.getDouble(1);
        } catch(Throwable t) {
            linearityX = 0.0;
            linearityY = 0.0;
        }
        try {
            JSONArray sd = params.getJSONArray("bow");
            bowX = sd.getDouble(0);
            bowY = sd.getDouble(1);
        } catch(Throwable t) {
            bowX = 0.0;
            bowY = 0.0;
        }
        try {
            JSONArray sd = params.getJSONArray("pincushion");
            pincushionX = sd.getDouble(0);
            pincushionY = sd.getDouble(1);
        } catch(Throwable t) {
            pincushionX = 0.0;
            pincushionY = 0.0;
        }
        try {
            JSONArray sd = params.getJSONArray("rotation");
            rotationX = sd.getDouble(0);
            rotationY = sd.getDouble(1);
        } catch(Throwable t) {
            rotationX = 0.0;
            rotationY = 0.0;
        }
        try {
            JSONArray sd = params.getJSONArray("radLinearity");
            radLinearityX = sd.getDouble(0);
            radLinearityY = sd.getDouble(1);
        } catch(Throwable t) {
            radLinearityX = 0.0;
            radLinearityY = 0.0;
        }
        // Last pair; after this every field holds either a parsed value or its default.
        try {
            JSONArray sd = params.getJSONArray("radSymmetry");
            radSymmetryX = sd.getDouble(0);
            radSymmetryY = sd.getDouble(1);
        } catch(Throwable t) {
            radSymmetryX = 0.0;
            radSymmetryY = 0.0;
        }
    }

    /**
     * Format the arguments and pass them to the remotable.
     */
    private void updateFilterArgs() {
        // Builds the request text by hand, with a fixed key order and two-space indentation,
        // rather than through JSONObject. Each double is appended with Java's default double
        // formatting, so 1.25 becomes "1.25" and 1.0 becomes "1.0". The output has exactly the
        // envelope and keys readFilterArgs accepts, so reopening the dialog restores the same
        // values.
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        sb.append("  \"jsonrpc\": \"2.0\",\n");
        sb.append("  \"method\": \"update\",\n");
        sb.append("  \"params\":\n");
        sb.append("  {\n");
        // Every pair is written as a two-element array [X, Y], the shape readFilterArgs needs to
        // read both values back.
        sb.append("    \"preScale\": [").append(preScaleX).append(", ").append(preScaleY).append("],\n");
        sb.append("    \"postScale\": [").append(postScaleX).append(", ").append(postScaleY).append("],\n");
        sb.append("    \"preOffset\": [").append(preOffsetX).append(", ").append(preOffsetY).append("],\n");
        sb.append("    \"postOffset\": [").append(postOffsetX).append(", ").append(postOffsetY).append("],\n");
        sb.append("    \"shear\": [").append(shearX).append(", ").append(shearY).append("],\n");
        sb.append("    \"keystone\": [").append(keystoneX).append(", ").append(keystoneY).append("],\n");
        sb.append("    \"linearity\": [").append(linearityX).append(", ").append(linearityY).append("],\n");
        sb.append("    \"bow\": [").append(bowX).append(", ").append(bowY).append("],\n");
        sb.append("    \"pincushion\": [").append(pincushionX).append(", ").append(pincushionY).append("],\n");
        sb.append("    \"rotation\": [").append(rotationX).append(", ").append(rotationY).append("],\n");
        sb.append("    \"radLinearity\": [").append(radLinearityX).append(", ").append(radLinearityY).append("],\n");
        // The final entry carries no trailing comma, keeping the text valid JSON; a new pair added
        // after it must add the comma to this line.
        sb.append("    \"radSymmetry\": [").append(radSymmetryX).append(", ").append(radSymmetryY).append("]\n");
        sb.append("  }\n");
        sb.append("}");
        // Runs on every scroll bar adjustment, so a drag sends one full request per value step,
        // always carrying all twelve pairs, not just the changed one.
        getRemotable().updateRPCArg(sb.toString());
    }

    /**
     * Build the entry panel.
     */
    private JComponent buildEntryUI() {
        // Creates two scroll bars and two value labels per parameter pair and wires each bar to
        // its field. It then lays everything out in a five-column grid and appends the alert
        // indicator. It reads the fields only for initial bar positions, so readFilterArgs must
        // already have run.
        JPanel rv = new JPanel(new GridBagLayout());
        // Preferred size shared by every bar: 100 pixels wide and 10 high, with extra width handed
        // out by the grid weights below.
        Dimension minScrollbarSz = new Dimension(100, 10);
        // JScrollBar values range from minimum to maximum minus the extent. Passing max + pageStep
        // as the maximum lets the value reach max itself. For scale bars: extent 10, maximum 210,
        // so the value runs 50..200, i.e. 50% to 200%.
        int pageStep = 10;
        int min = 50;
        int max = 200;
        // The constructor value 100 is only a placeholder; the next lines move the bar to the
        // parsed field.
        JScrollBar preScaleBarX = new JScrollBar(Adjustable.HORIZONTAL, 100, pageStep, min, max + pageStep);
        JScrollBar preScaleBarY = new JScrollBar(Adjustable.HORIZONTAL, 100, pageStep, min, max + pageStep);
        // Adds 0.5 then truncates, which rounds to nearest for these positive scales, e.g. 1.234
        // gives 123.9 and then 123. The scroll bar model clamps out-of-range input, so a parsed
        // 3.0 shows as 200.
        preScaleBarX.setValue((int)(preScaleX * 100.0 + 0.5));
        preScaleBarY.setValue((int)(preScaleY * 100.0 + 0.5));
        // Label text is taken from the bar after clamping, so it always matches the bar. The field
        // itself keeps the parsed value until the bar is moved, because no listener is registered
        // yet.
        WLabel preScaleLabelX = new WLabel(Integer.toString(preScaleBarX.getValue()) + "%", "999%");
        WLabel preScaleLabelY = new WLabel(Integer.toString(preScaleBarY.getValue()) + "%", "999%");
        preScaleBarX.setPreferredSize(minScrollbarSz);
        preScaleBarY.setPreferredSize(minScrollbarSz);
        // Listeners are added only after the initial setValue calls, so building the UI neither
        // overwrites fields nor sends an update.
        preScaleBarX.addAdjustmentListener(new AdjustmentListener() {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                // Converts the integer percent back to a fraction, e.g. 125 becomes 1.25. The
                // field must be set before updateFilterArgs, which serializes the fields, not the
                // event.
                preScaleX = ((double)e.getValue()) / 100.0;
                preScaleLabelX.setText(Integer.toString(e.getValue()) + "%");
                updateFilterArgs();
            }
        });
        // Y counterpart of the listener above; the same write-label-send order holds for every
        // listener that follows.
        preScaleBarY.addAdjustmentListener(new AdjustmentListener() {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                preScaleY = ((double)e.getValue()) / 100.0;
                preScaleLabelY.setText(Integer.toString(e.getValue()) + "%");
                updateFilterArgs();
            }
        });
        // Post-scale bars reuse the scale range 50..200 with extent 10.
        JScrollBar postScaleBarX = new JScrollBar(Adjustable.HORIZONTAL, 100, pageStep, min, max + pageStep);
        JScrollBar postScaleBarY = new JScrollBar(Adjustable.HORIZONTAL, 100, pageStep, min, max + pageStep);
        postScaleBarX.setValue((int)(postScaleX * 100.0 + 0.5));
        postScaleBarY.setValue((int)(postScaleY * 100.0 + 0.5));
        WLabel postScaleLabelX = new WLabel(Integer.toString(postScaleBarX.getValue()) + "%", "999%");
        WLabel postScaleLabelY = new WLabel(Integer.toString(postScaleBarY.getValue()) + "%", "999%");
        postScaleBarX.setPreferredSize(minScrollbarSz);
        postScaleBarY.setPreferredSize(minScrollbarSz);
        postScaleBarX.addAdjustmentListener(new AdjustmentListener() {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                postScaleX = ((double)e.getValue()) / 100.0;
                postScaleLabelX.setText(Integer.toString(e.getValue()) + "%");
                updateFilterArgs();
            }
        });
        postScaleBarY.addAdjustmentListener(new AdjustmentListener() {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                postScaleY = ((double)e.getValue()) / 100.0;
                postScaleLabelY.setText(Integer.toString(e.getValue()) + "%");
                updateFilterArgs();
            }
        });
        // From here on every bar uses extent 5. Offset bars run -50..50 with maximum 55, and they
        // start at 0 because the offset default is 0.0.
        pageStep = 5;
        min = -50;
        max = 50;
        JScrollBar preOffsetBarX = new JScrollBar(Adjustable.HORIZONTAL, 0, pageStep, min, max + pageStep);
        JScrollBar preOffsetBarY = new JScrollBar(Adjustable.HORIZONTAL, 0, pageStep, min, max + pageStep);
        // Math.round is used here because values can be negative, where the +0.5 truncation above
        // would round toward zero wrongly. Math.round rounds half up, so -0.125 gives -12.5 and
        // then -12.
        preOffsetBarX.setValue((int)Math.round(preOffsetX * 100.0));
        preOffsetBarY.setValue((int)Math.round(preOffsetY * 100.0));
        WLabel preOffsetLabelX = new WLabel(Integer.toString(preOffsetBarX.getValue()) + "%", "999%");
        WLabel preOffsetLabelY = new WLabel(Integer.toString(preOffsetBarY.getValue()) + "%", "999%");
        preOffsetBarX.setPreferredSize(minScrollbarSz);
        preOffsetBarY.setPreferredSize(minScrollbarSz);
        // Offsets are shown as signed whole percents; a bar at -20 stores -0.2.
        preOffsetBarX.addAdjustmentListener(new AdjustmentListener() {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                preOffsetX = ((double)e.getValue()) / 100.0;
                preOffsetLabelX.setText(Integer.toString(e.getValue()) + "%");
                updateFilterArgs();
            }
        });
        preOffsetBarY.addAdjustmentListener(new AdjustmentListener() {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                preOffsetY = ((double)e.getValue()) / 100.0;
                preOffsetLabelY.setText(Integer.toString(e.getValue()) + "%");
                updateFilterArgs();
            }
        });
        // Post-offset bars share the -50..50 range set just above.
        JScrollBar postOffsetBarX = new JScrollBar(Adjustable.HORIZONTAL, 0, pageStep, min, max + pageStep);
        JScrollBar postOffsetBarY = new JScrollBar(Adjustable.HORIZONTAL, 0, pageStep, min, max + pageStep);
        postOffsetBarX.setValue((int)Math.round(postOffsetX * 100.0));
        postOffsetBarY.setValue((int)Math.round(postOffsetY * 100.0));
        WLabel postOffsetLabelX = new WLabel(Integer.toString(postOffsetBarX.getValue()) + "%", "999%");
        WLabel postOffsetLabelY = new WLabel(Integer.toString(postOffsetBarY.getValue()) + "%", "999%");
        postOffsetBarX.setPreferredSize(minScrollbarSz);
        postOffsetBarY.setPreferredSize(minScrollbarSz);
        postOffsetBarX.addAdjustmentListener(new AdjustmentListener() {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                postOffsetX = ((double)e.getValue()) / 100.0;
                postOffsetLabelX.setText(Integer.toString(e.getValue()) + "%");
                updateFilterArgs();
            }
        });
        postOffsetBarY.addAdjustmentListener(new AdjustmentListener() {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                postOffsetY = ((double)e.getValue()) / 100.0;
                postOffsetLabelY.setText(Integer.toString(e.getValue()) + "%");
                updateFilterArgs();
            }
        });
        // Narrower range for shear and all later pairs: -25..25, with pageStep still 5, so maximum
        // is 30 and value 25 is reachable.
        min = -25;
        max = 25;
        // Shear starts at 0 and is then moved to the parsed value, clamped to ±25.
        JScrollBar shearBarX = new JScrollBar(Adjustable.HORIZONTAL, 0, pageStep, min, max + pageStep);
        JScrollBar shearBarY = new JScrollBar(Adjustable.HORIZONTAL, 0, pageStep, min, max + pageStep);
        shearBarX.setValue((int)Math.round(shearX * 100.0));
        shearBarY.setValue((int)Math.round(shearY * 100.0));
        WLabel shearLabelX = new WLabel(Integer.toString(shearBarX.getValue()) + "%", "999%");
        WLabel shearLabelY = new WLabel(Integer.toString(shearBarY.getValue()) + "%", "999%");
        shearBarX.setPreferredSize(minScrollbarSz);
        shearBarY.setPreferredSize(minScrollbarSz);
        shearBarX.addAdjustmentListener(new AdjustmentListener() {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                shearX = ((double)e.getValue()) / 100.0;
                shearLabelX.setText(Integer.toString(e.getValue()) + "%");
                updateFilterArgs();
            }
        });
        shearBarY.addAdjustmentListener(new AdjustmentListener() {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                shearY = ((double)e.getValue()) / 100.0;
                shearLabelY.setText(Integer.toString(e.getValue()) + "%");
                updateFilterArgs();
            }
        });
        // Keystone uses the same ±25 range and the same rounding as shear.
        JScrollBar keystoneBarX = new JScrollBar(Adjustable.HORIZONTAL, 0, pageStep, min, max + pageStep);
        JScrollBar keystoneBarY = new JScrollBar(Adjustable.HORIZONTAL, 0, pageStep, min, max + pageStep);
        keystoneBarX.setValue((int)Math.round(keystoneX * 100.0));
        keystoneBarY.setValue((int)Math.round(keystoneY * 100.0));
        WLabel keystoneLabelX = new WLabel(Integer.toString(keystoneBarX.getValue()) + "%", "999%");
        WLabel keystoneLabelY = new WLabel(Integer.toString(keystoneBarY.getValue()) + "%", "999%");
        keystoneBarX.setPreferredSize(minScrollbarSz);
        keystoneBarY.setPreferredSize(minScrollbarSz);
        keystoneBarX.addAdjustmentListener(new AdjustmentListener() {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                keystoneX = ((double)e.getValue()) / 100.0;
                keystoneLabelX.setText(Integer.toString(e.getValue()) + "%");
                updateFilterArgs();
            }
        });
        keystoneBarY.addAdjustmentListener(new AdjustmentListener() {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                keystoneY = ((double)e.getValue()) / 100.0;
                keystoneLabelY.setText(Integer.toString(e.getValue()) + "%");
                updateFilterArgs();
            }
        });
        // Linearity, bow, pincushion, rotation and the two radial pairs that follow all repeat the
        // shear pattern exactly, each bound to its own field and label.
        JScrollBar linearityBarX = new JScrollBar(Adjustable.HORIZONTAL, 0, pageStep, min, max + pageStep);
        JScrollBar linearityBarY = new JScrollBar(Adjustable.HORIZONTAL, 0, pageStep, min, max + pageStep);
        linearityBarX.setValue((int)Math.round(linearityX * 100.0));
        linearityBarY.setValue((int)Math.round(linearityY * 100.0));
        WLabel linearityLabelX = new WLabel(Integer.toString(linearityBarX.getValue()) + "%", "999%");
        WLabel linearityLabelY = new WLabel(Integer.toString(linearityBarY.getValue()) + "%", "999%");
        linearityBarX.setPreferredSize(minScrollbarSz);
        linearityBarY.setPreferredSize(minScrollbarSz);
        linearityBarX.addAdjustmentListener(new AdjustmentListener() {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                linearityX = ((double)e.getValue()) / 100.0;
                linearityLabelX.setText(Integer.toString(e.getValue()) + "%");
                updateFilterArgs();
            }
        });
        linearityBarY.addAdjustmentListener(new AdjustmentListener() {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                linearityY = ((double)e.getValue()) / 100.0;
                linearityLabelY.setText(Integer.toString(e.getValue()) + "%");
                updateFilterArgs();
            }
        });
        JScrollBar bowBarX = new JScrollBar(Adjustable.HORIZONTAL, 0, pageStep, min, max + pageStep);
        JScrollBar bowBarY = new JScrollBar(Adjustable.HORIZONTAL, 0, pageStep, min, max + pageStep);
        bowBarX.setValue((int)Math.round(bowX * 100.0));
        bowBarY.setValue((int)Math.round(bowY * 100.0));
        WLabel bowLabelX = new WLabel(Integer.toString(bowBarX.getValue()) + "%", "999%");
        WLabel bowLabelY = new WLabel(Integer.toString(bowBarY.getValue()) + "%", "999%");
        bowBarX.setPreferredSize(minScrollbarSz);
        bowBarY.setPreferredSize(minScrollbarSz);
        bowBarX.addAdjustmentListener(new AdjustmentListener() {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                bowX = ((double)e.getValue()) / 100.0;
                bowLabelX.setText(Integer.toString(e.getValue()) + "%");
                updateFilterArgs();
            }
        });
        bowBarY.addAdjustmentListener(new AdjustmentListener() {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                bowY = ((double)e.getValue()) / 100.0;
                bowLabelY.setText(Integer.toString(e.getValue()) + "%");
                updateFilterArgs();
            }
        });
        JScrollBar pincushionBarX = new JScrollBar(Adjustable.HORIZONTAL, 0, pageStep, min, max + pageStep);
        JScrollBar pincushionBarY = new JScrollBar(Adjustable.HORIZONTAL, 0, pageStep, min, max + pageStep);
        pincushionBarX.setValue((int)Math.round(pincushionX * 100.0));
        pincushionBarY.setValue((int)Math.round(pincushionY * 100.0));
        WLabel pincushionLabelX = new WLabel(Integer.toString(pincushionBarX.getValue()) + "%", "999%");
        WLabel pincushionLabelY = new WLabel(Integer.toString(pincushionBarY.getValue()) + "%", "999%");
        pincushionBarX.setPreferredSize(minScrollbarSz);
        pincushionBarY.setPreferredSize(minScrollbarSz);
        pincushionBarX.addAdjustmentListener(new AdjustmentListener() {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                pincushionX = ((double)e.getValue()) / 100.0;
                pincushionLabelX.setText(Integer.toString(e.getValue()) + "%");
                updateFilterArgs();
            }
        });
        pincushionBarY.addAdjustmentListener(new AdjustmentListener() {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                pincushionY = ((double)e.getValue()) / 100.0;
                pincushionLabelY.setText(Integer.toString(e.getValue()) + "%");
                updateFilterArgs();
            }
        });
        // The rotation pair is shown under the name "Edge Rotation" in the grid below.
        JScrollBar rotationBarX = new JScrollBar(Adjustable.HORIZONTAL, 0, pageStep, min, max + pageStep);
        JScrollBar rotationBarY = new JScrollBar(Adjustable.HORIZONTAL, 0, pageStep, min, max + pageStep);
        rotationBarX.setValue((int)Math.round(rotationX * 100.0));
        rotationBarY.setValue((int)Math.round(rotationY * 100.0));
        WLabel rotationLabelX = new WLabel(Integer.toString(rotationBarX.getValue()) + "%", "999%");
        WLabel rotationLabelY = new WLabel(Integer.toString(rotationBarY.getValue()) + "%", "999%");
        rotationBarX.setPreferredSize(minScrollbarSz);
        rotationBarY.setPreferredSize(minScrollbarSz);
        rotationBarX.addAdjustmentListener(new AdjustmentListener() {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                rotationX = ((double)e.getValue()) / 100.0;
                rotationLabelX.setText(Integer.toString(e.getValue()) + "%");
                updateFilterArgs();
            }
        });
        rotationBarY.addAdjustmentListener(new AdjustmentListener() {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                rotationY = ((double)e.getValue()) / 100.0;
                rotationLabelY.setText(Integer.toString(e.getValue()) + "%");
                updateFilterArgs();
            }
        });
        // Radial pairs keep the ±25 range; a value of 0.3 read from the argument would display as
        // 25.
        JScrollBar radLinearityBarX = new JScrollBar(Adjustable.HORIZONTAL, 0, pageStep, min, max + pageStep);
        JScrollBar radLinearityBarY = new JScrollBar(Adjustable.HORIZONTAL, 0, pageStep, min, max + pageStep);
        radLinearityBarX.setValue((int)Math.round(radLinearityX * 100.0));
        radLinearityBarY.setValue((int)Math.round(radLinearityY * 100.0));
        WLabel radLinearityLabelX = new WLabel(Integer.toString(radLinearityBarX.getValue()) + "%", "999%");
        WLabel radLinearityLabelY = new WLabel(Integer.toString(radLinearityBarY.getValue()) + "%", "999%");
        radLinearityBarX.setPreferredSize(minScrollbarSz);
        radLinearityBarY.setPreferredSize(minScrollbarSz);
        radLinearityBarX.addAdjustmentListener(new AdjustmentListener() {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                radLinearityX = ((double)e.getValue()) / 100.0;
                radLinearityLabelX.setText(Integer.toString(e.getValue()) + "%");
                updateFilterArgs();
            }
        });
        radLinearityBarY.addAdjustmentListener(new AdjustmentListener() {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                radLinearityY = ((double)e.getValue()) / 100.0;
                radLinearityLabelY.setText(Integer.toString(e.getValue()) + "%");
                updateFilterArgs();
            }
        });
        // Last bar pair built; every bar exists before layout starts.
        JScrollBar radSymmetryBarX = new JScrollBar(Adjustable.HORIZONTAL, 0, pageStep, min, max + pageStep);
        JScrollBar radSymmetryBarY = new JScrollBar(Adjustable.HORIZONTAL, 0, pageStep, min, max + pageStep);
        radSymmetryBarX.setValue((int)Math.round(radSymmetryX * 100.0));
        radSymmetryBarY.setValue((int)Math.round(radSymmetryY * 100.0));
        WLabel radSymmetryLabelX = new WLabel(Integer.toString(radSymmetryBarX.getValue()) + "%", "999%");
        WLabel radSymmetryLabelY = new WLabel(Integer.toString(radSymmetryBarY.getValue()) + "%", "999%");
        radSymmetryBarX.setPreferredSize(minScrollbarSz);
        radSymmetryBarY.setPreferredSize(minScrollbarSz);
        radSymmetryBarX.addAdjustmentListener(new AdjustmentListener() {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                radSymmetryX = ((double)e.getValue()) / 100.0;
                radSymmetryLabelX.setText(Integer.toString(e.getValue()) + "%");
                updateFilterArgs();
            }
        });
        radSymmetryBarY.addAdjustmentListener(new AdjustmentListener() {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                radSymmetryY = ((double)e.getValue()) / 100.0;
                radSymmetryLabelY.setText(Integer.toString(e.getValue()) + "%");
                updateFilterArgs();
            }
        });
        // One GridBagConstraints object is reused for every cell. Any property changed for one
        // cell (weightx, fill, gridwidth) is reset right after its add call so the next cell does
        // not inherit it. Columns are: X value label, X bar, row name, Y bar, Y value label.
        GridBagConstraints layout = new GridBagConstraints();
        int gridY = 0;
        int sectionSpace = 12;
        int rowSpace = 3;
        int colSpace = 6;
        // BOTH is the baseline fill; only the name labels switch to NONE, for one cell each.
        layout.fill = GridBagConstraints.BOTH;
        // Column 0 has no left inset; the other columns get colSpace so the five cells are
        // separated by 6 pixels.
        layout.gridx = 0; layout.gridy = gridY; layout.insets = new Insets(rowSpace, 0, 0, 0); rv.add(preScaleLabelX, layout);
        // Only the two bar columns get weightx 1.0, so they split any extra width equally while
        // labels stay at their fixed sizes.
        layout.gridx = 1; layout.gridy = gridY; layout.weightx = 1.0; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(preScaleBarX, layout); layout.weightx = 0.0;
        // NONE keeps the row name at its natural size, centred in its cell, instead of stretching
        // it.
        layout.gridx = 2; layout.gridy = gridY; layout.fill = GridBagConstraints.NONE; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(new JLabel("Pre Scale"), layout); layout.fill = GridBagConstraints.BOTH;
        layout.gridx = 3; layout.gridy = gridY; layout.weightx = 1.0; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(preScaleBarY, layout); layout.weightx = 0.0;
        layout.gridx = 4; layout.gridy = gridY; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(preScaleLabelY, layout);
        // The grid order differs from the construction order: pre scale, pre offset, a gap, the
        // distortion rows, a gap, then post scale and post offset.
        ++gridY;

        layout.gridx = 0; layout.gridy = gridY; layout.insets = new Insets(rowSpace, 0, 0, 0); rv.add(preOffsetLabelX, layout);
        layout.gridx = 1; layout.gridy = gridY; layout.weightx = 1.0; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(preOffsetBarX, layout); layout.weightx = 0.0;
        layout.gridx = 2; layout.gridy = gridY; layout.fill = GridBagConstraints.NONE; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(new JLabel("Pre Offset"), layout); layout.fill = GridBagConstraints.BOTH;
        layout.gridx = 3; layout.gridy = gridY; layout.weightx = 1.0; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(preOffsetBarY, layout); layout.weightx = 0.0;
        layout.gridx = 4; layout.gridy = gridY; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(preOffsetLabelY, layout);
        ++gridY;

        // An empty label spanning all five columns, with a 12-pixel top inset, acts only as a
        // vertical gap before the distortion rows; gridwidth goes back to 1 right away.
        layout.gridx = 0; layout.gridy = gridY; layout.gridwidth = 5; layout.insets = new Insets(sectionSpace, 0, 0, 0); rv.add(new JLabel(), layout); layout.gridwidth = 1; ++gridY;

        // Distortion rows start here and all keep the 3-pixel row spacing.
        layout.gridx = 0; layout.gridy = gridY; layout.insets = new Insets(rowSpace, 0, 0, 0); rv.add(shearLabelX, layout);
        layout.gridx = 1; layout.gridy = gridY; layout.weightx = 1.0; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(shearBarX, layout); layout.weightx = 0.0;
        layout.gridx = 2; layout.gridy = gridY; layout.fill = GridBagConstraints.NONE; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(new JLabel("Shear"), layout); layout.fill = GridBagConstraints.BOTH;
        layout.gridx = 3; layout.gridy = gridY; layout.weightx = 1.0; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(shearBarY, layout); layout.weightx = 0.0;
        layout.gridx = 4; layout.gridy = gridY; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(shearLabelY, layout);
        ++gridY;

        layout.gridx = 0; layout.gridy = gridY; layout.insets = new Insets(rowSpace, 0, 0, 0); rv.add(keystoneLabelX, layout);
        layout.gridx = 1; layout.gridy = gridY; layout.weightx = 1.0; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(keystoneBarX, layout); layout.weightx = 0.0;
        layout.gridx = 2; layout.gridy = gridY; layout.fill = GridBagConstraints.NONE; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(new JLabel("Keystone"), layout); layout.fill = GridBagConstraints.BOTH;
        layout.gridx = 3; layout.gridy = gridY; layout.weightx = 1.0; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(keystoneBarY, layout); layout.weightx = 0.0;
        layout.gridx = 4; layout.gridy = gridY; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(keystoneLabelY, layout);
        ++gridY;

        layout.gridx = 0; layout.gridy = gridY; layout.insets = new Insets(rowSpace, 0, 0, 0); rv.add(linearityLabelX, layout);
        layout.gridx = 1; layout.gridy = gridY; layout.weightx = 1.0; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(linearityBarX, layout); layout.weightx = 0.0;
        layout.gridx = 2; layout.gridy = gridY; layout.fill = GridBagConstraints.NONE; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(new JLabel("Linearity"), layout); layout.fill = GridBagConstraints.BOTH;
        layout.gridx = 3; layout.gridy = gridY; layout.weightx = 1.0; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(linearityBarY, layout); layout.weightx = 0.0;
        layout.gridx = 4; layout.gridy = gridY; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(linearityLabelY, layout);
        ++gridY;

        layout.gridx = 0; layout.gridy = gridY; layout.insets = new Insets(rowSpace, 0, 0, 0); rv.add(bowLabelX, layout);
        layout.gridx = 1; layout.gridy = gridY; layout.weightx = 1.0; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(bowBarX, layout); layout.weightx = 0.0;
        layout.gridx = 2; layout.gridy = gridY; layout.fill = GridBagConstraints.NONE; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(new JLabel("Bow"), layout); layout.fill = GridBagConstraints.BOTH;
        layout.gridx = 3; layout.gridy = gridY; layout.weightx = 1.0; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(bowBarY, layout); layout.weightx = 0.0;
        layout.gridx = 4; layout.gridy = gridY; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(bowLabelY, layout);
        ++gridY;

        layout.gridx = 0; layout.gridy = gridY; layout.insets = new Insets(rowSpace, 0, 0, 0); rv.add(pincushionLabelX, layout);
        layout.gridx = 1; layout.gridy = gridY; layout.weightx = 1.0; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(pincushionBarX, layout); layout.weightx = 0.0;
        layout.gridx = 2; layout.gridy = gridY; layout.fill = GridBagConstraints.NONE; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(new JLabel("Pincushion"), layout); layout.fill = GridBagConstraints.BOTH;
        layout.gridx = 3; layout.gridy = gridY; layout.weightx = 1.0; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(pincushionBarY, layout); layout.weightx = 0.0;
        layout.gridx = 4; layout.gridy = gridY; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(pincushionLabelY, layout);
        ++gridY;

        layout.gridx = 0; layout.gridy = gridY; layout.insets = new Insets(rowSpace, 0, 0, 0); rv.add(rotationLabelX, layout);
        layout.gridx = 1; layout.gridy = gridY; layout.weightx = 1.0; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(rotationBarX, layout); layout.weightx = 0.0;
        // Rotation fields are presented as "Edge Rotation".
        layout.gridx = 2; layout.gridy = gridY; layout.fill = GridBagConstraints.NONE; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(new JLabel("Edge Rotation"), layout); layout.fill = GridBagConstraints.BOTH;
        layout.gridx = 3; layout.gridy = gridY; layout.weightx = 1.0; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(rotationBarY, layout); layout.weightx = 0.0;
        layout.gridx = 4; layout.gridy = gridY; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(rotationLabelY, layout);
        ++gridY;

        layout.gridx = 0; layout.gridy = gridY; layout.insets = new Insets(rowSpace, 0, 0, 0); rv.add(radLinearityLabelX, layout);
        layout.gridx = 1; layout.gridy = gridY; layout.weightx = 1.0; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(radLinearityBarX, layout); layout.weightx = 0.0;
        layout.gridx = 2; layout.gridy = gridY; layout.fill = GridBagConstraints.NONE; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(new JLabel("Radial Linearity"), layout); layout.fill = GridBagConstraints.BOTH;
        layout.gridx = 3; layout.gridy = gridY; layout.weightx = 1.0; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(radLinearityBarY, layout); layout.weightx = 0.0;
        layout.gridx = 4; layout.gridy = gridY; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(radLinearityLabelY, layout);
        ++gridY;

        // Last distortion row; the gap that follows separates it from the post stage.
        layout.gridx = 0; layout.gridy = gridY; layout.insets = new Insets(rowSpace, 0, 0, 0); rv.add(radSymmetryLabelX, layout);
        layout.gridx = 1; layout.gridy = gridY; layout.weightx = 1.0; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(radSymmetryBarX, layout); layout.weightx = 0.0;
        layout.gridx = 2; layout.gridy = gridY; layout.fill = GridBagConstraints.NONE; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(new JLabel("Radial Symmetry"), layout); layout.fill = GridBagConstraints.BOTH;
        layout.gridx = 3; layout.gridy = gridY; layout.weightx = 1.0; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(radSymmetryBarY, layout); layout.weightx = 0.0;
        layout.gridx = 4; layout.gridy = gridY; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(radSymmetryLabelY, layout);
        ++gridY;

        // Second spacer, with the same 12-pixel top gap as the first.
        layout.gridx = 0; layout.gridy = gridY; layout.gridwidth = 5; layout.insets = new Insets(sectionSpace, 0, 0, 0); rv.add(new JLabel(), layout); layout.gridwidth = 1; ++gridY;

        // Post scale and post offset close the grid, mirroring the two pre rows at the top.
        layout.gridx = 0; layout.gridy = gridY; layout.insets = new Insets(rowSpace, 0, 0, 0); rv.add(postScaleLabelX, layout);
        layout.gridx = 1; layout.gridy = gridY; layout.weightx = 1.0; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(postScaleBarX, layout); layout.weightx = 0.0;
        layout.gridx = 2; layout.gridy = gridY; layout.fill = GridBagConstraints.NONE; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(new JLabel("Post Scale"), layout); layout.fill = GridBagConstraints.BOTH;
        layout.gridx = 3; layout.gridy = gridY; layout.weightx = 1.0; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(postScaleBarY, layout); layout.weightx = 0.0;
        layout.gridx = 4; layout.gridy = gridY; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(postScaleLabelY, layout);
        ++gridY;

        layout.gridx = 0; layout.gridy = gridY; layout.insets = new Insets(rowSpace, 0, 0, 0); rv.add(postOffsetLabelX, layout);
        layout.gridx = 1; layout.gridy = gridY; layout.weightx = 1.0; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(postOffsetBarX, layout); layout.weightx = 0.0;
        layout.gridx = 2; layout.gridy = gridY; layout.fill = GridBagConstraints.NONE; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(new JLabel("Post Offset"), layout); layout.fill = GridBagConstraints.BOTH;
        layout.gridx = 3; layout.gridy = gridY; layout.weightx = 1.0; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(postOffsetBarY, layout); layout.weightx = 0.0;
        layout.gridx = 4; layout.gridy = gridY; layout.insets = new Insets(rowSpace, colSpace, 0, 0); rv.add(postOffsetLabelY, layout);
        ++gridY;

        // A new indicator is made each time this method runs and kept in the field. It is bound to
        // the same remotable as the filter arguments and placed below the grid, spanning the first
        // three columns with a section gap above it.
        alertIndicator = new WAlertIndicator(getRemotable(), 1);
        layout.gridx = 0; layout.gridy = gridY; layout.gridwidth = 3; layout.insets = new Insets(sectionSpace, 0, 0, 0); rv.add(alertIndicator, layout); layout.gridwidth = 1; ++gridY;

        // The panel is returned unattached; buildUI places it in the dialog.
        return rv;
    }

    /**
     * Build the UI.
     */
    private void buildUI() {
        // Wraps the entry grid in a BorderLayout centre with an 8-pixel empty border on every
        // side, then makes it the content pane.
        JPanel cpane = new JPanel(new BorderLayout());
        cpane.setBorder(new EmptyBorder(8, 8, 8, 8));
        cpane.add(buildEntryUI(), BorderLayout.CENTER);
        setContentPane(cpane);
    }

    /**
     * The given title gets " - UGC" appended. Parsing must come before building because the bars
     * take their starting positions from the fields; in the reverse order they would show defaults
     * even when the remotable holds other values.
     */
    public WUGCDialog(Window parent, String title, ObjectRemotable remotable) {
        super(parent, title + " - UGC", remotable);
        readFilterArgs();
        buildUI();
    }
}
