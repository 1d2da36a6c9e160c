/*
 * Draws a laid-out node graph as a slowly swaying 3D scene on a custom View and turns touches into
 * camera moves and node selection. setGraph stores the graph, reuses or recomputes the layout by
 * signature, and fills index-aligned per-node buffers. Each onDraw projects every node through the
 * camera into those buffers, then draws edges, depth-sorted sphere bitmaps and de-overlapped
 * labels, and schedules the next frame while attached. Sphere bitmaps are baked once per tone and
 * radius and kept in a small LRU map. onSizeChanged and the first drawn frame frame the camera,
 * and touch handlers mark it as user-adjusted so resizes stop re-framing.
 */
package com.au79.monitor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import app.core2.GraphLayout;
import app.core2.GraphParser;
import app.core2.OrbitCamera;
import app.core2.StatsFormatter;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 逻辑图渲染视图：布局结果经相机投影后在 {@code onDraw(Canvas)} 中自绘。
 *
 * <p>绘制顺序：
 * <ol>
 *   <li>背景：线性渐变</li>
 *   <li>边：先实线、后虚线（近似边），按两端深度调亮度</li>
 *   <li>节点：按深度由远到近绘制 Bitmap 缓存的球体（径向渐变 + 点缀 + 高光 + 发光）</li>
 *   <li>标签：选中节点优先，其余按深度排序，带引线 + 防重叠</li>
 * </ol>
 * 交互：双指缩放 / 单指拖转 / 单击点选 / 双击放大或回到装框，详见 {@link #onTouchEvent}。
 */
public class GraphView extends View {

    /**
     * Display density, used to convert between the dp units the camera works in and the pixel
     * units the canvas uses.
     */
    public final float density;

    // ── 数据 / 布局 ──
    public GraphParser.ChartGraph graph;
    public GraphLayout.LayoutResult layout;
    public String layoutKey;
    public boolean layoutReady;

    // ── 相机 ──
    public OrbitCamera camera = new OrbitCamera();
    /**
     * Holds the camera yaw captured when framing or when the first touch lands; the idle sway
     * oscillates around this value.
     */
    public double baseZoom;          // 自动摆动的基准 yaw
    public double animPhase;
    public long lastFrameTime = System.currentTimeMillis();
    /**
     * Set on the first ACTION_DOWN and cleared only by a re-frame in onSizeChanged; while true,
     * onDraw skips the idle sway.
     */
    public boolean manualView;  // 用户触摸过视图后为 true，直到尺寸变化重新装框
    /**
     * Set by double tap, scale and drag; once set, onSizeChanged re-frames only if the layout was
     * never framed.
     */
    public boolean cameraAdjusted;  // 用户缩放/拖转/双击过相机 → 尺寸变化时不再重新装框
    public long lastTouchTime;

    // ── 节点投影缓冲（onDraw）──
    public double[] nodeX = new double[0];
    public double[] nodeY = new double[0];
    /**
     * Larger values are farther away: drawScene paints larger depths first and findNodeAt prefers
     * smaller ones.
     */
    public double[] nodeDepth = new double[0];
    public double[] nodeRadiusUnit = new double[0];
    /**
     * True when the camera's visibility output exceeds 0.5; hidden nodes are skipped by edges,
     * sphere drawing, labels and hit testing.
     */
    public boolean[] nodeVisible = new boolean[0];
    /**
     * Filled each frame with indices of visible nodes, farthest first; only the first visibleCount
     * entries are valid.
     */
    public int[] drawOrder = new int[0];
    public double[] nodeWeight = new double[0];
    public int[] nodeTone = new int[0];
    /**
     * 0 for the farthest visible node, 1 for the nearest; scales edge, sphere and label
     * brightness.
     */
    public double[] nodeIntensity = new double[0];
    public GraphParser.GraphNode[] nodes = new GraphParser.GraphNode[0];
    /**
     * Scratch arrays for the label insertion sort; sized to the node count so every visible node
     * can be a candidate.
     */
    public int[] labelOrder = new int[0];
    public int[] labelPriority = new int[0];

    // ── 画笔 ──
    public final Paint edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint leaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint hudPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path edgePath = new Path();
    public final RectF nodeBounds = new RectF();
    /**
     * Receives camera.project output: x and y in dp, depth, radius unit and a visibility flag, in
     * that order.
     */
    public final double[] layoutOut = new double[5];
    /**
     * Dash of 5 px on, 5 px off, applied only to approximate edges.
     */
    public final DashPathEffect dashEffect = new DashPathEffect(new float[]{5f, 5f}, 0f);

    public OnNodeTapListener nodeTapListener;
    public String selectedId;
    public boolean focusMode;
    public Set<String> focusSet;

    // ── 性能统计（每帧 onDraw 起算，周期日志输出）──
    public long framesInWindow, renderNanos, renderCount, lastLogTime, fpsWindowStart;
    public double fps;
    public int cacheHits, cacheMisses, cacheCreated, cacheEvicted, maxRenderedRadius;
    public boolean attached;
    public String gestureStartState;
    public long gestureDownTime;

    // ── 标签防重叠 ──
    public final float[][] labelBoxes = new float[20][4];

    // ── HUD ──
    public String statsText = "";
    public long labelTime;
    public String pendingLabel = "";

    // ── 背景初始渐变 ──
    public final Shader gradientShader;

    /**
     * The third constructor argument makes this LinkedHashMap access-ordered, so each get moves
     * the entry to the young end and the eldest entry is the least recently used.
     */
    public final Map<Integer, Bitmap> bitmapCache = new LinkedHashMap<Integer, Bitmap>(16, 0.75f, true) {
        @Override
        public boolean removeEldestEntry(Map.Entry<Integer, Bitmap> eldest) {
            // Runs after every put; once a 49th bitmap is added, the least recently used one is
            // dropped and counted.
            if (size() > 48) { cacheEvicted++; return true; }
            return false;
        }
    };

    /**
     * Called from the single-tap handler after a node has been hit and selected.
     */
    public interface OnNodeTapListener { void onNodeTap(GraphParser.GraphNode node); }

    // ── 构造 ──
    public GraphView(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        // Hardware layer backing; the bitmaps, gradients and text shadows are all drawn into this
        // layer.
        setLayerType(LAYER_TYPE_HARDWARE, null);

        edgePaint.setStyle(Paint.Style.STROKE);
        edgePaint.setStrokeWidth(dp(1.1f));
        edgePaint.setStrokeCap(Paint.Cap.ROUND);

        labelPaint.setColor(0xFFDCE8FF);
        labelPaint.setTextSize(dp(10.5f));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setShadowLayer(dp(2.6f), 0, dp(1f), 0xDD000000);

        leaderPaint.setStyle(Paint.Style.STROKE);
        leaderPaint.setStrokeWidth(dp(0.7f));
        leaderPaint.setColor(0x66FFFFFF);

        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeWidth(dp(1.4f));

        hudPaint.setColor(0xCC5A6B85);
        hudPaint.setTextSize(dp(9f));

        // Placeholder gradient only one pixel tall; onSizeChanged replaces it with one that spans
        // the real height.
        gradientShader = new LinearGradient(0, 0, 0, 1,
                new int[]{0xFF0B1424, 0xFF111C33}, null, Shader.TileMode.CLAMP);
        backgroundPaint.setShader(gradientShader);
        setBackgroundColor(0xFF0B1424);
    }

    // ── 公共 API ──
    public void setGraph(GraphParser.ChartGraph incoming) {
        graph = incoming;
        layoutReady = false;

        // Selection survives a graph swap only if the selected id still exists; otherwise focus is
        // cleared too, and a kept focus gets its neighbor set rebuilt from the new graph.
        if (graph == null || graph.findNode(selectedId) == null) {
            selectedId = null;
            focusMode = false;
            focusSet = null;
        } else if (focusMode) {
            focusSet = graph.neighbors(selectedId);
        }

        // An empty or null graph leaves layout null, so onDraw shows the loading text instead of a
        // scene.
        if (graph == null || !graph.hasNodes()) {
            layout = null;
            return;
        }

        // The layout is recomputed only when the signature differs from the one the current layout
        // was built from; an unchanged signature keeps the existing node positions.
        String signature = GraphLayout.graphSignature(graph);
        if (layout == null || !signature.equals(layoutKey)) {
            long start = System.currentTimeMillis();
            layout = GraphLayout.computeLayout(graph);
            layoutKey = signature;
            Log.d("79AU.graph", String.format(Locale.CHINA, "布局重算 %d 节点 / %d 边 → %d ms",
                    graph.nodes.size(), graph.edges.size(), System.currentTimeMillis() - start));
        }

        // Buffers must match the new node count before the loop below and before any onDraw
        // indexes them.
        resizeArrays(graph.nodes.size());
        for (int i = 0; i < nodes.length; i++) {
            GraphParser.GraphNode current = nodes[i];
            GraphLayout.LayoutNode laid = layout.nodes.get(current.id);
            // Nodes missing from the layout fall back to a weight of 12, which nodeRadius
            // multiplies by the projected radius unit.
            nodeWeight[i] = laid == null ? 12 : laid.size;
            nodeTone[i] = GraphParser.kindIndex(GraphParser.classifyTone(current));
        }
        invalidate();
    }

    /**
     * Focus can be enabled only with a graph and a selection; turning it off always clears the
     * neighbor set, which restores full alpha in nodeAlpha.
     */
    public void setFocus(boolean active) {
        if (active && (graph == null || selectedId == null)) {
            return;
        }
        focusMode = active;
        focusSet = active && graph != null && selectedId != null ? graph.neighbors(selectedId) : null;
        invalidate();
    }

    public boolean isFocusMode() { return focusMode; }

    public String getSelectedId() { return selectedId; }

    public String describeCamera() { return camera.describe(); }

    public void setOnNodeTap(OnNodeTapListener listener) { nodeTapListener = listener; }

    // ── onDraw ──
    @Override
    public void onDraw(Canvas canvas) {
        // Render time is measured from here to recordFrame, including the loading path.
        long renderStart = System.nanoTime();
        framesInWindow++;
        long now = System.currentTimeMillis();
        // Returns without posting the next frame, so the animation loop stays idle until something
        // calls invalidate, such as setGraph.
        if (graph == null || layout == null) {
            drawLoading(canvas);
            recordFrame(now, renderStart);
            return;
        }
        // Frames the camera on the first frame with a real size when onSizeChanged ran before a
        // layout existed or setGraph reset layoutReady.
        if (!layoutReady && getWidth() > 0 && getHeight() > 0) {
            camera.frame(layout, getViewWidth(), getViewHeight());
            layoutReady = true;
            baseZoom = camera.yaw;
            Log.d("79AU.graph", "装框(首帧) " + Math.round(getViewWidth()) + "×" + Math.round(getViewHeight()) + "dp → " + camera.describe());
        }
        // Sway runs only with no manual view, no drag, no multi-touch and at least 1200 ms since
        // the last touch.
        if (!manualView && !panning && !multiTouch && now - lastTouchTime > 1200) {
            // Elapsed time is capped at 0.5 s so a long pause between frames does not jump the
            // phase.
            double elapsed = Math.min(0.5, (now - lastFrameTime) / 1000.0);
            animPhase += elapsed * 0.35;
            // Phase advances 0.35 rad per second, giving a full swing of ±0.12 rad about the
            // stored yaw roughly every 18 s.
            camera.yaw = baseZoom + Math.sin(animPhase) * 0.12;
        }
        lastFrameTime = now;
        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
        drawScene(canvas);
        drawFps(canvas);
        recordFrame(now, renderStart);
        // Keeps a continuous redraw loop going while attached, which drives both the sway and the
        // fps figures.
        if (attached) postInvalidateOnAnimation();
    }

    public final void drawScene(Canvas canvas) {
        int n = graph.nodes.size();
        for (int i = 0; i < n; i++) {
            GraphParser.GraphNode node = graph.nodes.get(i);
            GraphLayout.LayoutNode laid = layout.nodes.get(node.id);
            if (laid == null) { nodeVisible[i] = false; continue; }
            // Projection works in dp; x and y are converted to pixels just below.
            camera.project(laid.posX, laid.posY, laid.posZ, getViewWidth(), getViewHeight(), layoutOut);
            nodeX[i] = layoutOut[0] * density;
            nodeY[i] = layoutOut[1] * density;
            nodeDepth[i] = layoutOut[2];
            nodeRadiusUnit[i] = layoutOut[3];
            nodeVisible[i] = layoutOut[4] > 0.5;
        }
        // Near and far depth cover visible nodes only; hidden nodes get intensity 0 regardless.
        double nearDepth = Double.MAX_VALUE;
        double farDepth = -Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            if (!nodeVisible[i]) continue;
            nearDepth = Math.min(nearDepth, nodeDepth[i]);
            farDepth = Math.max(farDepth, nodeDepth[i]);
        }
        // A floor of 1 avoids dividing by zero when one node is visible or all share a depth; for
        // depths 100, 150 and 300 the span is 200 and intensities come out 1, 0.75 and 0.
        double depthSpan = Math.max(1.0, farDepth - nearDepth);
        for (int i = 0; i < n; i++) {
            nodeIntensity[i] = nodeVisible[i] ? clamp((farDepth - nodeDepth[i]) / depthSpan, 0.0, 1.0) : 0.0;
        }
        drawEdges(canvas);

        // 可见节点按深度插入排序：远的先画
        int visibleCount = 0;
        // The strict less-than comparison keeps the sort stable, so equal depths keep graph order
        // and nearer nodes are painted last, on top.
        for (int i = 0; i < n; i++) {
            if (!nodeVisible[i]) continue;
            int insert = visibleCount - 1;
            double depth = nodeDepth[i];
            while (insert >= 0 && nodeDepth[drawOrder[insert]] < depth) { drawOrder[insert + 1] = drawOrder[insert]; insert--; }
            drawOrder[insert + 1] = i;
            visibleCount++;
        }
        for (int k = 0; k < visibleCount; k++) {
            int i = drawOrder[k];
            float alpha = nodeAlpha(i);
            if (alpha <= 0.02f) continue;
            drawNodeBitmap(canvas, i, alpha);
        }
        drawLabels(canvas, visibleCount);
    }

    public final void drawEdges(Canvas canvas) {
        boolean hasFocus = focusMode && focusSet != null;
        // Pass 0 draws solid non-approximate edges and pass 1 draws dashed approximate ones, so
        // dashed edges lie above solid ones.
        for (int group = 0; group < 2; group++) {
            edgePaint.setPathEffect(group == 0 ? null : dashEffect);
            for (GraphParser.GraphEdge edge : graph.edges) {
                if (edge.approx != (group == 1)) continue;
                int fromIndex = indexOfNode(edge.from), toIndex = indexOfNode(edge.to);
                // Edges are skipped when either endpoint is unknown or hidden.
                if (fromIndex < 0 || toIndex < 0 || !nodeVisible[fromIndex] || !nodeVisible[toIndex]) continue;
                float alpha = 1f;
                if (hasFocus) {
                    boolean inFocus = focusSet.contains(edge.from) && focusSet.contains(edge.to);
                    alpha = inFocus ? 1f : 0.15f;
                }
                if (alpha <= 0.02f) continue;

                GraphParser.GraphNode fromNode = graph.nodeIndex.get(edge.from);
                GraphParser.GraphNode toNode = graph.nodeIndex.get(edge.to);
                boolean cycleEdge = fromNode != null && toNode != null && fromNode.cycle && toNode.cycle;
                int color = cycleEdge ? 0xFF2FE6C8 : colorFor(edge.kind);
                // Edge brightness is the mean intensity of its two endpoints.
                float intensity = (float) ((nodeIntensity[fromIndex] + nodeIntensity[toIndex]) / 2.0);
                edgePaint.setColor(color);
                // Alpha ranges from 71 for a far edge to 229 for a near one; outside the focus set
                // the 0.15 factor drops that to about 10 to 34.
                edgePaint.setAlpha((int) (255f * alpha * (0.28f + 0.62f * intensity)));
                // The ternary binds as cycle ? 1.5 : (0.9 + 0.7·intensity), so ordinary edges
                // widen from 0.9 dp to 1.6 dp with nearness.
                edgePaint.setStrokeWidth(dp(cycleEdge ? 1.5f : 0.9f + intensity * 0.7f));

                // Each end is pulled back 72% of its sphere's radius along the edge direction, so
                // the line starts and stops inside the sphere's rim.
                double fromRadius = nodeRadius(fromIndex) * 0.72, toRadius = nodeRadius(toIndex) * 0.72;
                double dx = nodeX[toIndex] - nodeX[fromIndex], dy = nodeY[toIndex] - nodeY[fromIndex];
                double distance = Math.sqrt(dx * dx + dy * dy);
                // Endpoints less than a pixel apart are skipped, which also keeps the unit vector
                // division away from zero.
                if (distance < 1.0) continue;
                double ux = dx / distance, uy = dy / distance;
                float sx = (float) (nodeX[fromIndex] + ux * fromRadius), sy = (float) (nodeY[fromIndex] + uy * fromRadius);
                float ex = (float) (nodeX[toIndex] - ux * toRadius), ey = (float) (nodeY[toIndex] - uy * toRadius);

                // 按边哈希给出固定的弯曲量，避免重叠边完全重合
                double bend = (GraphLayout.unsignedMod(edgeHash(edge), 9) - 4) * 1.6 * density;
                edgePath.reset();
                edgePath.moveTo(sx, sy);
                // The control point is the chord midpoint pushed along the normal by bend; a hash
                // remainder of 0 gives −6.4 dp, 4 gives a straight line and 8 gives +6.4 dp, the
                // same for an edge every frame.
                edgePath.quadTo((float) ((sx + ex) / 2f - uy * bend), (float) ((sy + ey) / 2f + ux * bend), ex, ey);
                canvas.drawPath(edgePath, edgePaint);
            }
        }
        // Resets the shared paint so the dash does not leak into the next frame's solid pass.
        edgePaint.setPathEffect(null);
    }

    public final void drawNodeBitmap(Canvas canvas, int index, float alpha) {
        int nodeRadiusPx = Math.round(nodeRadius(index));
        // Cache radius is clamped to 6..56 px; a 90 px node reuses the 56 px bitmap scaled by
        // 90/56, and a 3 px node uses the 6 px one scaled down.
        int cacheRadius = Math.max(6, Math.min(56, nodeRadiusPx));
        Bitmap stamp = getNodeBitmap(nodeTone[index], cacheRadius);
        if (stamp == null) return;

        // The stamp includes glow padding beyond the sphere, so the destination square is the
        // stamp width scaled by the same ratio, not twice the radius.
        float drawSize = stamp.getWidth() * ((float) nodeRadiusPx / cacheRadius);
        float left = (float) nodeX[index] - drawSize / 2f, top = (float) nodeY[index] - drawSize / 2f;
        // Alpha runs from 0.66 for the farthest node to 1.0 for the nearest, times the focus
        // alpha.
        bitmapPaint.setAlpha((int) (255 * Math.min(1.0, alpha * (nodeIntensity[index] * 0.34f + 0.66f))));
        nodeBounds.set(left, top, left + drawSize, top + drawSize);
        canvas.drawBitmap(stamp, null, nodeBounds, bitmapPaint);

        // The selected node gets two concentric rings, a bright one 5 dp and a faint one 9 dp
        // outside its radius.
        if (selectedId != null && selectedId.equals(nodes[index].id)) {
            highlightPaint.setColor(0xFFFFFFFF);
            highlightPaint.setAlpha(235);
            canvas.drawCircle((float) nodeX[index], (float) nodeY[index], nodeRadius(index) + dp(5f), highlightPaint);
            highlightPaint.setAlpha(90);
            canvas.drawCircle((float) nodeX[index], (float) nodeY[index], nodeRadius(index) + dp(9f), highlightPaint);
        }
    }

    public final void drawLabels(Canvas canvas, int visibleCount) {
        // Views narrower than 620 dp get at most 8 labels, wider ones 16; the selected label is
        // not counted against the cap.
        boolean compact = getWidth() / density < 620f;
        int labelCap = compact ? 8 : 16;

        int candidateCount = 0;
        for (int k = 0; k < visibleCount; k++) {
            int i = drawOrder[k];
            if (nodeAlpha(i) < 0.12f) continue;
            // The 100000 bonus always puts the selected node first; the rest rank by intensity
            // scaled to 0..30.
            int priority = (selectedId != null && selectedId.equals(nodes[i].id) ? 100000 : 0) + (int) (nodeIntensity[i] * 30);
            int insert = candidateCount - 1;
            // Strict comparison keeps equal priorities in draw order, which lists farther nodes
            // first.
            while (insert >= 0 && labelPriority[insert] < priority) { labelPriority[insert + 1] = labelPriority[insert]; labelOrder[insert + 1] = labelOrder[insert]; insert--; }
            labelPriority[insert + 1] = priority; labelOrder[insert + 1] = i; candidateCount++;
        }

        int drawn = 0;
        for (int k = 0; k < candidateCount; k++) {
            int i = labelOrder[k];
            boolean isSelected = selectedId != null && selectedId.equals(nodes[i].id);
            // Candidates are sorted, so once the cap is reached only the selected label could
            // remain, and it is already first.
            if (!isSelected && drawn >= labelCap) break;

            GraphParser.GraphNode node = nodes[i];
            String text = (node.approx ? "≈ " : "") + node.displayName();
            // Longer text is cut to nine characters plus an ellipsis, ten in total.
            if (text.length() > 10) text = text.substring(0, 9) + "…";

            float radius = nodeRadius(i);
            float labelY = (float) nodeY[i] + radius + dp(13f);
            // Labels sit 13 dp below the sphere unless that would fall within 26 dp of the bottom
            // edge, in which case they move above it.
            if (labelY > getHeight() - dp(26f)) labelY = (float) nodeY[i] - radius - dp(9f);
            float halfWidth = labelPaint.measureText(text) / 2f;
            // Keeps the text at least 6 dp from both edges; the max guard makes the upper bound no
            // smaller than the lower one when the text is wider than the view.
            float labelX = (float) clamp(nodeX[i], halfWidth + dp(6f), Math.max(halfWidth + dp(6f), getWidth() - halfWidth - dp(6f)));

            // The box spans from 11 dp above the baseline to 3 dp below; the selected label
            // ignores overlap but still records its box for the labels after it.
            if (!isSelected && overlapsLabel(labelX - halfWidth, labelY - dp(11f), labelX + halfWidth, labelY + dp(3f), drawn)) continue;

            labelBoxes[drawn][0] = labelX - halfWidth; labelBoxes[drawn][1] = labelY - dp(11f);
            labelBoxes[drawn][2] = labelX + halfWidth; labelBoxes[drawn][3] = labelY + dp(3f);

            labelPaint.setAlpha((int) (Math.min(1f, nodeAlpha(i)) * 255f * (nodeIntensity[i] * 0.38f + 0.62f)));
            canvas.drawText(text, labelX, labelY, labelPaint);
            leaderPaint.setAlpha((int) (120 * Math.min(1f, nodeAlpha(i))));
            // The leader runs from just inside the sphere's lower edge to just above the label
            // baseline.
            canvas.drawLine((float) nodeX[i], (float) nodeY[i] + radius * 0.8f, labelX, labelY - dp(9f), leaderPaint);
            drawn++;
        }
    }

    // ── 触摸手势（单指拖转，双指缩放，单击点选，双击放大/装框）──
    public GestureDetector gestureDetector;
    public ScaleGestureDetector scaleDetector;
    /** 单指拖动中 */
    public boolean panning;
    /** 当前事件为多指 */
    public boolean multiTouch;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no graph the event is not consumed, so it can reach other handlers.
        if (graph == null) return false;
        // Detectors are created lazily on the first touch.
        if (gestureDetector == null) initGestures();

        int action = event.getActionMasked();
        // Computed before the detectors run so onScroll sees the current pointer count.
        multiTouch = event.getPointerCount() > 1;

        // The scale detector is fed first so isInProgress is current when the gesture detector
        // dispatches onScroll.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        // 记录最近触摸时间以暂停自动摆动；DOWN/UP 时记录手势前后的相机状态
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                gestureStartState = camera.describe();
                gestureDownTime = System.currentTimeMillis();
                lastTouchTime = gestureDownTime;
                panning = false;
                // The first touch freezes the sway at the current yaw by making it the new base.
                if (!manualView) { manualView = true; baseZoom = camera.yaw; }
                break;
            case MotionEvent.ACTION_MOVE:
                lastTouchTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                multiTouch = true;
                lastTouchTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastTouchTime = System.currentTimeMillis();
                panning = false;
                Log.d("79AU.graph", String.format(Locale.CHINA, "手势 %dms%s：%s → %s",
                        System.currentTimeMillis() - gestureDownTime, multiTouch ? "（双指）" : "",
                        gestureStartState == null ? "—" : gestureStartState, camera.describe()));
                gestureStartState = null;
                break;
        }
        return true;
    }

    public final void initGestures() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown makes GestureDetector keep reporting scroll, tap and
            // double-tap events for this gesture.
            @Override public boolean onDown(MotionEvent e) { return true; }
            /** 双击：已贴近时回到装框全景，否则放大 1.6× */
            @Override public boolean onDoubleTap(MotionEvent e) {
                cameraAdjusted = true;
                double before = camera.distance;
                // At a distance of 620 or less a double tap re-frames the whole layout; farther
                // away it zooms by 1.6.
                if (camera.distance <= 620.0) {
                    camera.frame(layout, getViewWidth(), getViewHeight());
                    Log.d("79AU.graph", String.format(Locale.CHINA, "双击 → 回到装框：dist %.0f → %.0f", before, camera.distance));
                } else {
                    camera.zoom(1.6);
                    Log.d("79AU.graph", String.format(Locale.CHINA, "双击 → 放大 1.6×：dist %.0f → %.0f", before, camera.distance));
                }
                invalidate();
                return true;
            }
            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Returning true here consumes the event without rotating, so pinches do not also
                // spin the camera.
                if (multiTouch || (scaleDetector != null && scaleDetector.isInProgress())) return true;  // 多指或缩放中不转相机
                panning = true;
                cameraAdjusted = true;
                // distanceX/Y 与拖动方向相反，取负号让视图跟手
                camera.rotate(-dx / density, -dy / density);
                invalidate();
                return true;
            }
            /** 单击命中判定：用 onSingleTapUp，不等双击超时 */
            @Override public boolean onSingleTapUp(MotionEvent e) {
                // Only a hit changes selection; tapping empty space keeps the current selection.
                GraphParser.GraphNode hit = findNodeAt(e.getX(), e.getY());
                if (hit != null) {
                    selectedId = hit.id;
                    // In focus mode the neighbor set follows the newly tapped node.
                    if (focusMode) focusSet = graph.neighbors(hit.id);  // 点别的球时 focus 集同步跟上
                    invalidate();
                    if (nodeTapListener != null) nodeTapListener.onNodeTap(hit);
                }
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) {
                cameraAdjusted = true;
                // The per-event scale factor is applied directly, so each move compounds on the
                // previous zoom.
                camera.zoom(d.getScaleFactor());
                invalidate();
                return true;
            }
        });
    }

    // ── 命中测试 ──
    public GraphParser.GraphNode findNodeAt(float x, float y) {
        GraphParser.GraphNode hit = null;
        double bestDistance = Double.MAX_VALUE, bestDepth = Double.MAX_VALUE;
        for (int i = 0; i < nodes.length; i++) {
            if (!nodeVisible[i]) continue;
            double dx = x - nodeX[i], dy = y - nodeY[i];
            double distance = Math.sqrt(dx * dx + dy * dy);
            // Touches count as hits up to 12 dp beyond the node's radius.
            if (distance > nodeRadius(i) + dp(12f)) continue;
            // Distances within 0.5 px are treated as a tie and won by the smaller depth, the node
            // painted on top.
            if (distance < bestDistance - 0.5 || (Math.abs(distance - bestDistance) <= 0.5 && nodeDepth[i] < bestDepth)) {
                bestDistance = distance; bestDepth = nodeDepth[i]; hit = nodes[i];
            }
        }
        return hit;
    }

    // ── 位图缓存（按色调与半径缓存，LRU 最多 48 张）──
    public final Bitmap getNodeBitmap(int tone, int radiusPx) {
        // Radii are clamped below 4096, so each tone and radius pair gets its own key; tone 2 with
        // radius 20 maps to 8212.
        int key = tone * 4096 + radiusPx;
        Bitmap cached = bitmapCache.get(key);
        if (cached != null) { cacheHits++; return cached; }
        cacheMisses++;
        Bitmap stamp = renderNodeBitmap(tone, radiusPx);
        if (stamp != null) {
            bitmapCache.put(key, stamp);
            cacheCreated++;
            maxRenderedRadius = Math.max(maxRenderedRadius, radiusPx);
        }
        return stamp;
    }

    public final Bitmap renderNodeBitmap(int tone, int r) {
        float paddedRadius = r * 1.2f;
        try {
            // Total half-size is the 1.2× padded radius plus one more radius for glow; r = 20
            // gives 24 + 20 = 44 and an 88 px square, and the largest cached radius 56 gives 246
            // px.
            int halfSize = Math.round(paddedRadius) + r; // 外圈光晕半径
            int size = halfSize * 2;
            // Oversized or empty requests return null, which getNodeBitmap leaves uncached and
            // drawNodeBitmap skips.
            if (size <= 0 || size > 1024) return null;
            Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            float cx = size / 2f, cy = size / 2f;
            int base = GraphParser.backgroundColor(tone);
            int accent = GraphParser.accentColor(tone);
            int stroke = GraphParser.borderColor(tone);

            Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The glow fills the whole square and fades to fully transparent at its edge.
            glowPaint.setShader(new RadialGradient(cx, cy, halfSize,
                    new int[]{withAlpha(base, 120), withAlpha(accent, 46), withAlpha(base, 0)},
                    new float[]{0f, 0.42f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, halfSize, glowPaint);

            // Sparkles are drawn after the glow and before the sphere, so the sphere body covers
            // their inner ends.
            drawSparkles(canvas, cx, cy, r, tone, base, accent);

            // 球体填充：中心偏左上的径向渐变（主色 → 强调色 → 边框色）
            Paint bodyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The body gradient is centered up and to the left of the sphere center with a radius
            // of 1.55r, so the far rim reaches toward the border color.
            bodyPaint.setShader(new RadialGradient(cx - r * 0.28f, cy - r * 0.32f, r * 1.55f,
                    new int[]{withAlpha(base, 255), accent, stroke},
                    new float[]{0f, 0.52f, 1f}, Shader.TileMode.CLAMP));
            // The shadow is centered with no offset and tinted with the base color, adding a soft
            // halo right around the sphere.
            bodyPaint.setShadowLayer(Math.max(1.5f, r * 0.62f), 0, 0, withAlpha(base, 150));
            canvas.drawCircle(cx, cy, r, bodyPaint);

            Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            rimPaint.setStyle(Paint.Style.STROKE);
            rimPaint.setStrokeWidth(Math.max(1f, r * 0.085f));
            rimPaint.setColor(withAlpha(0xFFFFFFFF, 150));
            // The rim ring is inset by about half its stroke so it stays inside the sphere edge.
            canvas.drawCircle(cx, cy, r - Math.max(0.5f, r * 0.045f), rimPaint);

            Paint shinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shinePaint.setShader(new RadialGradient(cx - r * 0.34f, cy - r * 0.38f, r * 0.7f,
                    new int[]{withAlpha(0xFFFFFFFF, 110), withAlpha(0xFFFFFFFF, 0)},
                    new float[]{0f, 1f}, Shader.TileMode.CLAMP));
            // The highlight circle is slightly larger than its gradient radius, and the gradient
            // clamps to transparent at the edge.
            canvas.drawCircle(cx, cy, r * 0.72f, shinePaint);
            return bmp;
        } catch (Throwable t) {
            Log.w("79AU.graph", "烘焙精灵失败 tone=" + tone + " r=" + r + "：" + t);
            return null;
        }
    }

    public final void drawSparkles(Canvas canvas, float cx, float cy, int r, int tone, int base, int accent) {
        // Spheres smaller than 7 px get no sparkles.
        if (r < 7) return;
        // 以色调与半径为种子的线性同余序列，保证同一位图每次烘焙一致
        long seed = tone * 7919L + r * 104729L;
        // Gives 9 to 13 sparkles; tone 0 at r = 7 seeds 733103, remainder 3, so 12.
        int sparkleCount = 9 + (int) (Math.abs(seed) % 5);
        Paint seg = new Paint(Paint.ANTI_ALIAS_FLAG);
        seg.setStyle(Paint.Style.STROKE);
        seg.setStrokeCap(Paint.Cap.ROUND);
        for (int s = 0; s < sparkleCount; s++) {
            // A 64-bit linear congruential step; overflow wraps by Java long arithmetic, which the
            // sequence relies on.
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            // Takes 16 bits starting at bit 11 and scales them to 0..1.
            double rnd = ((seed >>> 11) & 0xFFFF) / 65535.0;
            // Sparkles are spread evenly around the circle with up to ±0.18 rad of jitter each,
            // starting at 0.82r from the center.
            double angle = (double) s / sparkleCount * Math.PI * 2.0 + (rnd - 0.5) * 0.36;
            float x = (float) (cx + Math.cos(angle) * r * 0.82);
            float y = (float) (cy + Math.sin(angle) * r * 0.82);
            // Each sparkle is 1.05r to 2.0r long, drawn as three equal segments.
            double length = r * (1.05 + rnd * 0.95);
            for (int segment = 0; segment < 3; segment++) {
                seed = seed * 6364136223846793005L + 1442695040888963407L;
                double turn = (((seed >>> 11) & 0xFFFF) / 65535.0 - 0.5) * 0.6;
                angle += turn;
                float nx = (float) (x + Math.cos(angle) * length / 3);
                float ny = (float) (y + Math.sin(angle) * length / 3);
                float k = (segment + 1f) / 3f;
                // Segments taper; with k at 1/3, 2/3 and 1 the widths shrink and alphas fall to
                // about 112, 74 and 36.
                seg.setStrokeWidth(Math.max(0.5f, r * 0.075f * (1f - k * 0.62f)));
                // Segment colors alternate base, accent, base.
                seg.setColor(withAlpha(segment % 2 == 0 ? base : accent, (int) (150 * (1f - k * 0.76f))));
                canvas.drawLine(x, y, nx, ny, seg);
                x = nx; y = ny;
            }
        }
    }

    // ── 工具 ──
    public final void resizeArrays(int len) {
        // Every buffer is reallocated on each setGraph, even if the length is unchanged, which
        // clears stale projection data.
        labelOrder = new int[len]; labelPriority = new int[len];
        nodeX = new double[len]; nodeY = new double[len];
        nodeDepth = new double[len]; nodeRadiusUnit = new double[len]; nodeVisible = new boolean[len];
        drawOrder = new int[len]; nodeWeight = new double[len];
        nodeTone = new int[len]; nodeIntensity = new double[len];
        if (nodes.length != len) {
            nodes = new GraphParser.GraphNode[len];
        }
        // Copies the node references so array index i matches graph.nodes index i for every
        // buffer.
        for (int i = 0; i < len; i++) nodes[i] = graph.nodes.get(i);
    }

    public final int indexOfNode(String id) {
        // Linear scan; drawEdges calls this twice per edge, so edge drawing costs edges times
        // nodes.
        for (int i = 0; i < nodes.length; i++) if (nodes[i] != null && id.equals(nodes[i].id)) return i;
        return -1;
    }

    public final int colorFor(String kind) {
        if (graph == null || kind == null) return 0xFF5E7BD0;
        String color = graph.kindLabels.get(kind);
        if (color == null) return 0xFF5E7BD0;
        // Colors come from kindLabels as strings parsed by Color.parseColor; a missing kind or a
        // value it cannot parse falls back to the default.
        try { return Color.parseColor(color); } catch (Throwable t) { return 0xFF5E7BD0; }
    }

    /** 半径（px）= clamp(weight × radiusUnit × 1.02, 4.2, 30) × density */
    public final float nodeRadius(int index) {
        // For example, weight 12 and radius unit 0.5 give 6.12 dp, which at density 3 is about
        // 18.4 px.
        return (float) (clamp(nodeWeight[index] * nodeRadiusUnit[index] * 1.02, 4.2, 30) * density);
    }

    public static double clamp(double v, double lo, double hi) { return v < lo ? lo : (v > hi ? hi : v); }
    /**
     * Alpha is clamped to 0..255 before replacing the top byte, so withAlpha(color, 300) yields
     * full opacity.
     */
    public static int withAlpha(int color, int alpha) { return (Math.max(0, Math.min(255, alpha)) << 24) | (color & 0x00FFFFFF); }
    /**
     * Returns only 1 or 0.15; nodes outside an active focus set are dimmed.
     */
    public final float nodeAlpha(int index) { return focusMode && focusSet != null && !focusSet.contains(nodes[index].id) ? 0.15f : 1f; }
    public final boolean overlapsLabel(float l, float t, float r, float b, int count) {
        for (int i = 0; i < count && i < labelBoxes.length; i++) {
            float[] box = labelBoxes[i];
            // Boxes are padded by 4 dp horizontally and 2 dp vertically before the intersection
            // test, so labels keep a small gap.
            if (l < box[2] + dp(4f) && r > box[0] - dp(4f) && t < box[3] + dp(2f) && b > box[1] - dp(2f)) return true;
        }
        return false;
    }
    public final float dp(float dp) { return dp * density; }
    public static int edgeHash(GraphParser.GraphEdge e) { return GraphLayout.fnvHash(e.from + ">" + e.to); }
    /**
     * View size in dp, the unit the camera's framing and projection calls expect.
     */
    public final double getViewWidth() { return getWidth() / (double) density; }
    public final double getViewHeight() { return getHeight() / (double) density; }

    public final void recordFrame(long now, long renderStart) {
        renderNanos += System.nanoTime() - renderStart;
        renderCount++;
        // Fps is recomputed over windows of at least 500 ms; 30 frames over 500 ms gives 60.
        if (now - fpsWindowStart >= 500) {
            fps = (framesInWindow * 1000.0) / Math.max(1, (now - fpsWindowStart));
            framesInWindow = 0;
            fpsWindowStart = now;
        }
        // Every 2 s the average render time is logged and the sum is reset, while cache counters
        // keep accumulating.
        if (now - lastLogTime >= 2000) {
            lastLogTime = now;
            Log.d("79AU.graph", String.format(Locale.CHINA, "fps=%.1f 平均绘制=%.2fms 节点=%d 边=%d %s",
                    fps, renderCount == 0 ? 0 : renderNanos / 1e6 / renderCount,
                    graph == null ? 0 : graph.nodes.size(), graph == null ? 0 : graph.edges.size(), describeCache()));
            renderNanos = 0; renderCount = 0;
        }
    }

    public String describeCache() {
        return String.format(Locale.CHINA,
                "位图缓存 命中 %,d · 未命中 %,d · 新烘 %,d · 淘汰 %,d · 在用 %d · 最大半径 %dpx",
                cacheHits, cacheMisses, cacheCreated, cacheEvicted, bitmapCache.size(), maxRenderedRadius);
    }

    public String buildStatsText() {
        if (graph == null) return StatsFormatter.formatStats(0, 0, fps, bitmapCache.size(), cacheHits);
        return StatsFormatter.formatStats(graph.nodes.size(), graph.edges.size(), fps, bitmapCache.size(), cacheHits);
    }

    /** 左下角统计文字（半透明，500ms 刷新） */
    public final void drawFps(Canvas canvas) {
        long now = System.currentTimeMillis();
        // The stats string is rebuilt at most every 500 ms, or immediately when it is still empty.
        if (statsText.isEmpty() || now - labelTime > 500) { statsText = buildStatsText(); labelTime = now; }
        hudPaint.setAlpha(190);
        canvas.drawText(statsText, dp(12f), getHeight() - dp(10f), hudPaint);
    }

    public final void drawLoading(Canvas canvas) {
        // hudPaint is shared with drawFps, so the larger loading size is restored to 9 dp right
        // after drawing.
        hudPaint.setTextSize(dp(11f));
        canvas.drawText("读取中…", dp(14f), getHeight() - dp(16f), hudPaint);
        hudPaint.setTextSize(dp(9f));
    }

    // ── 生命周期 / 尺寸 ──
    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // attached gates postInvalidateOnAnimation, so a detached view stops its redraw loop; the
        // fps window restarts here.
        attached = true;
        fpsWindowStart = System.currentTimeMillis();
    }
    /**
     * Clearing the flag first stops onDraw from scheduling further frames.
     */
    @Override public void onDetachedFromWindow() { attached = false; super.onDetachedFromWindow(); }

    @Override
    public void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Re-frames whenever a layout exists, unless it was already framed and the user has since
        // moved the camera; re-framing also resets the sway phase and re-enables the sway.
        if (layout != null && (!layoutReady || !cameraAdjusted)) {
            camera.frame(layout, getViewWidth(), getViewHeight());
            layoutReady = true;
            baseZoom = camera.yaw;
            animPhase = 0;
            manualView = false;
            Log.d("79AU.graph", "装框 " + Math.round(getViewWidth()) + "×" + Math.round(getViewHeight()) + "dp → " + camera.describe());
        }
        // Rebuilds the background gradient for the new height h, replacing the one-pixel
        // placeholder from the constructor.
        backgroundPaint.setShader(new LinearGradient(0, 0, 0, h,
                new int[]{0xFF0B1424, 0xFF101B31, 0xFF0A1220},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
    }
}
