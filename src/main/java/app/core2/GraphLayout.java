/*
 * Computes a 3D position for every graph node and returns them keyed by id with per-axis ranges.
 * Seed positions come from three sources: categorize picks a stage band along Z, computeLevels
 * picks a column along X, and a hash-sorted row within each level picks Y. The seeds then go
 * through 360 steps of force relaxation (repulsion, edge springs, pull back to the seed) and 80
 * steps of overlap separation. A final X shift by the tone from GraphParser.classifyTone is
 * applied last. fnvHash drives both the row order and the jitter, so the same ids always give the
 * same layout.
 */
package app.core2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public abstract class GraphLayout {
  /**
   * Output record per node: positions rounded to one decimal, group holds the stage code and
   * category holds the tone.
   */
  public static final class LayoutNode {
    public String nodeId;
    public String group;
    public double posX;
    public double posY;
    public double posZ;
    public int degree;
    public int weight = 1;
    public double size;
    public String category;
  }

  /**
   * Both maps are keyed by node id in placement order: stage, then ascending level, then hash. The
   * ranges default to {0, 0}, so an empty graph still yields usable ranges.
   */
  public static final class LayoutResult {
    public final Map<String, LayoutNode> nodes = new LinkedHashMap<>();
    public final Map categories = new LinkedHashMap<>();
    public double[] xRange;
    public double[] yRange;
    public double[] zRange;
    public long elapsedMillis;

    public LayoutResult() {
      xRange = new double[] { 0.0, 0.0 };
      yRange = new double[] { 0.0, 0.0 };
      zRange = new double[] { 0.0, 0.0 };
    }
  }

  /**
   * The index of a code here selects its Z home in stageOffsets, so the two arrays must stay the
   * same length and order.
   */
  public static final String[] stageCodes = new String[] { "A", "B", "P", "L" };
  public static final String[] stageLabels = new String[] {
      "A \u539f\u59cb\u6570\u636e",
      "B \u6d3e\u751f\u6570\u636e",
      "\u534f\u8bae\u5206\u914d",
      "\u95ed\u73af\u56de\u6d41"
  };
  public static final double[] stageOffsets = new double[] { -235.0, 0.0, 225.0, 120.0 };
  /**
   * Ids in this set go to stage "P" unless their group is "A".
   */
  public static final Set pinnedNodeNames = new HashSet(Arrays.asList(
      "protocol_split", "mcat_buyback", "tech_team", "business_school", "dex_share"));

  public GraphLayout() {
  }

  /**
   * A null or empty graph returns the empty result unchanged, with elapsedMillis left at 0.
   */
  public static LayoutResult computeLayout(GraphParser.ChartGraph graph) {
    long startMillis = System.currentTimeMillis();
    LayoutResult result = new LayoutResult();
    if (graph != null && !graph.nodes.isEmpty()) {
      Map degrees = countDegrees(graph);
      Map levels = computeLevels(graph);
      int minLevel = Integer.MAX_VALUE;
      int maxLevel = Integer.MIN_VALUE;
      Iterator levelIterator = (new ArrayList(levels.values())).iterator();

      while (levelIterator.hasNext()) {
        int level = ((Integer) levelIterator.next()).intValue();
        minLevel = Math.min(minLevel, level);
        maxLevel = Math.max(maxLevel, level);
      }

      // Centers the columns on X; with levels 0..4 the midpoint is 2, so level 0 seeds at x =
      // -124.
      double midLevel = (double) (maxLevel + minLevel) / 2.0;
      int count = graph.nodes.size();
      String[] ids = new String[count];
      String[] groups = new String[count];
      int[] weights = new int[count];
      int[] nodeDegrees = new int[count];
      double[] posX = new double[count];
      double[] posY = new double[count];
      double[] posZ = new double[count];
      double[] homeX = new double[count];
      double[] homeY = new double[count];
      double[] homeZ = new double[count];
      double[] radii = new double[count];
      double[] velX = new double[count];
      double[] velY = new double[count];
      double[] velZ = new double[count];
      int slot = 0;

      // categorize always returns one of the four codes, so every node fills exactly one slot and
      // slot ends at count.
      for (int stage = 0; stage < stageCodes.length; ++stage) {
        String stageCode = stageCodes[stage];
        // TreeMap so levels are visited in ascending order; a node absent from levels falls into
        // level 0.
        Map byLevel = new TreeMap();
        Iterator nodeIterator = graph.nodes.iterator();

        while (nodeIterator.hasNext()) {
          GraphParser.GraphNode node = (GraphParser.GraphNode) nodeIterator.next();
          if (stageCode.equals(categorize(node))) {
            int level = ((Integer) levels.getOrDefault(node.id, Integer.valueOf(0))).intValue();
            Object bucket = (List) byLevel.get(Integer.valueOf(level));
            if (bucket == null) {
              bucket = new ArrayList();
              byLevel.put(Integer.valueOf(level), bucket);
            }

            ((List) bucket).add(node);
          }
        }

        Iterator entryIterator = byLevel.entrySet().iterator();

        while (entryIterator.hasNext()) {
          Map.Entry entry = (Map.Entry) entryIterator.next();
          int level = ((Integer) entry.getKey()).intValue();
          List bucket = (List) entry.getValue();
          // Sorting by id hash makes the row order independent of input order; equal hashes keep
          // list order because List.sort is stable.
          bucket.sort((Comparator<GraphParser.GraphNode>) GraphLayout::compareByHash);

          for (int row = 0; row < bucket.size(); ++row) {
            GraphParser.GraphNode node = (GraphParser.GraphNode) bucket.get(row);
            // Rows are centered on Y=0; three nodes at spacing 66 sit at -66, 0 and 66, and more
            // than five nodes tighten to 54.
            double spacing = bucket.size() > 5 ? 54.0 : 66.0;
            // unsignedMod(h, 9) - 4 lies in -4..4, giving Z jitter of -7.2..7.2; the X jitter
            // below is -2..2 times 2.2, so at most 4.4.
            double zJitter = (double) (unsignedMod(fnvHash(node.id), 9) - 4) * 1.8;
            ids[slot] = node.id;
            groups[slot] = stageCode;
            weights[slot] = node.weight;
            nodeDegrees[slot] = ((Integer) degrees.getOrDefault(ids[slot], Integer.valueOf(0))).intValue();
            posX[slot] = (double) (level - midLevel) * 62.0 + (double) (unsignedMod(fnvHash(node.id), 5) - 2) * 2.2;
            posY[slot] = ((double) row - (double) (bucket.size() - 1) / 2.0) * spacing;
            posZ[slot] = stageOffsets[stage] + zJitter;
            homeX[slot] = posX[slot];
            homeY[slot] = posY[slot];
            // The home Z leaves out the jitter, so the Z spring pulls every node toward its band
            // center.
            homeZ[slot] = stageOffsets[stage];
            // The radius is used only for overlap separation; degree 3 and weight 2 give 9 + 2.7 +
            // 3 = 14.7.
            double radius = 9.0 + Math.min(8.0, (double) nodeDegrees[slot] * 0.9) + (double) Math
                .max(0, node.weight) * 1.5;
            radii[slot] = radius;
            ++slot;
          }
        }
      }

      Map indexById = new HashMap();
      for (int i = 0; i < count; ++i) {
        indexById.put(ids[i], Integer.valueOf(i));
      }

      // Edges whose endpoints are not both nodes are skipped, so only the first edgeCount entries
      // of these arrays are valid.
      int[] edgeFrom = new int[graph.edges.size()];
      int[] edgeTo = new int[graph.edges.size()];
      int edgeCount = 0;
      Iterator edgeIterator = graph.edges.iterator();

      while (edgeIterator.hasNext()) {
        GraphParser.GraphEdge edge = (GraphParser.GraphEdge) edgeIterator.next();
        Integer fromIndex = (Integer) indexById.get(edge.from);
        Integer toIndex = (Integer) indexById.get(edge.to);
        if (fromIndex != null && toIndex != null) {
          edgeFrom[edgeCount] = fromIndex.intValue();
          edgeTo[edgeCount] = toIndex.intValue();
          ++edgeCount;
        }
      }

      double[] forceX = new double[count];
      double[] forceY = new double[count];
      double[] forceZ = new double[count];

      // Force-directed relaxation: pairwise repulsion, edge springs and a pull toward each node's home slot.
      for (int step = 0; step < 360; ++step) {
        // Forces are rebuilt from scratch each step; only velocity carries over.
        Arrays.fill(forceX, 0.0);
        Arrays.fill(forceY, 0.0);
        Arrays.fill(forceZ, 0.0);

        for (int i = 0; i < count; ++i) {
          double x = posX[i];
          double y = posY[i];
          double z = posZ[i];
          double sumX = 0.0;
          double sumY = 0.0;
          double sumZ = 0.0;

          // Each pair is visited once and gets equal and opposite forces. The +180 keeps strength
          // finite when nodes coincide, and the force falls off roughly as 6200/d²: at dx = 100 it
          // is about 0.6.
          for (int j = i + 1; j < count; ++j) {
            double dx = x - posX[j];
            double dy = y - posY[j];
            double dz = z - posZ[j];
            double distSq = dx * dx + dy * dy + dz * dz + 180.0;
            double strength = 6200.0 / distSq / Math.sqrt(distSq + 1.0);
            double fx = dx * strength;
            sumX += fx;
            double fy = dy * strength;
            sumY += fy;
            double fz = dz * strength;
            sumZ += fz;
            forceX[j] -= fx;
            forceY[j] -= fy;
            forceZ[j] -= fz;
          }

          forceX[i] += sumX;
          forceY[i] += sumY;
          forceZ[i] += sumZ;
        }

        // The springs have rest length 108, so pull is (150 - 108) * 0.022 = 0.924 toward each
        // other at distance 150, and it goes negative when shorter. At zero distance dist becomes
        // 1 while the deltas stay 0, so no force results.
        for (int e = 0; e < edgeCount; ++e) {
          int from = edgeFrom[e];
          int to = edgeTo[e];
          double dx = posX[to] - posX[from];
          double dy = posY[to] - posY[from];
          double dz = posZ[to] - posZ[from];
          double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
          if (dist < 1.0E-9) {
            dist = 1.0;
          }

          double pull = (dist - 108.0) * 0.022;
          double component = dx / dist * pull;
          forceX[from] = forceX[from] + component;
          forceX[to] = forceX[to] - component;
          component = dy / dist * pull;
          forceY[from] = forceY[from] + component;
          forceY[to] = forceY[to] - component;
          component = dz / dist * pull;
          forceZ[from] = forceZ[from] + component;
          forceZ[to] = forceZ[to] - component;
        }

        // The home pull is stiffest on Z to keep bands apart. Velocity is damped by 0.8 each step,
        // and positions are clamped to a box, with Z held within 95 of home.
        for (int i = 0; i < count; ++i) {
          forceX[i] = forceX[i] + (homeX[i] - posX[i]) * 0.012;
          forceY[i] = forceY[i] + (homeY[i] - posY[i]) * 0.004;
          forceZ[i] = forceZ[i] + (homeZ[i] - posZ[i]) * 0.05;
          velX[i] = (velX[i] + forceX[i] * 0.9) * 0.8;
          velY[i] = (velY[i] + forceY[i] * 0.9) * 0.8;
          velZ[i] = (velZ[i] + forceZ[i] * 0.9) * 0.8;
          posX[i] = clamp(posX[i] + velX[i] * 0.9, -410.0, 410.0);
          posY[i] = clamp(posY[i] + velY[i] * 0.9, -290.0, 290.0);
          posZ[i] = clamp(posZ[i] + velZ[i] * 0.9, homeZ[i] - 95.0,
              homeZ[i] + 95.0);
        }
      }

      // Pushes apart nodes whose radii overlap.
      for (int step = 0; step < 80; ++step) {
        for (int i = 0; i < count; ++i) {
          for (int j = i + 1; j < count; ++j) {
            double dx = posX[i] - posX[j];
            double dy = posY[i] - posY[j];
            double dz = posZ[i] - posZ[j];
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            double minDist = radii[i] + radii[j] + 12.0;
            if (!(dist >= minDist)) {
              // Coincident nodes get a fixed direction (1, 0.3, 0.2) with dist 1.1 so the push is
              // defined.
              if (dist < 0.001) {
                dy = 0.3;
                dz = 0.2;
                dist = 1.1;
                dx = 1.0;
              }

              // Each node moves half the gap along the line between them; minDist 40 at dist 30
              // moves each by 5, restoring 40. Positions change in place, so later pairs see the
              // moved values.
              double push = (minDist - dist) / dist / 2.0;
              double shiftX = dx * push;
              double shiftY = dy * push;
              double shiftZ = dz * push;
              posX[i] = posX[i] + shiftX;
              posY[i] = posY[i] + shiftY;
              posZ[i] = posZ[i] + shiftZ;
              posX[j] = posX[j] - shiftX;
              posY[j] = posY[j] - shiftY;
              posZ[j] = posZ[j] - shiftZ;
            }
          }

          // This clamp is the last move node i gets in the step, since later iterations of i only
          // move higher indices.
          posX[i] = clamp(posX[i], -410.0, 410.0);
          posY[i] = clamp(posY[i], -290.0, 290.0);
          posZ[i] = clamp(posZ[i], homeZ[i] - 95.0, homeZ[i] + 95.0);
        }
      }

      for (int i = 0; i < count; ++i) {
        // The tone shift is -78 for "pool" and +78 for "data", with the clamp widened to ±470 to
        // fit it. Size is 9 + min(9, degree) + 1.7 * weight; degree 4 and weight 2 give 16.4.
        String tone = GraphParser
            .classifyTone((GraphParser.GraphNode) graph.nodeIndex.get(ids[i]));
        double toneShift = "pool".equals(tone) ? -78.0 : ("data".equals(tone) ? 78.0 : 0.0);
        double shiftedX = clamp(posX[i] + toneShift, -470.0, 470.0);

        LayoutNode layoutNode = new LayoutNode();
        layoutNode.nodeId = ids[i];
        layoutNode.group = groups[i];
        layoutNode.posX = round1(shiftedX);
        layoutNode.posY = round1(posY[i]);
        layoutNode.posZ = round1(posZ[i]);
        layoutNode.degree = nodeDegrees[i];
        layoutNode.weight = weights[i];
        layoutNode.size = 9.0 + Math.min(9.0, (double) nodeDegrees[i] * 1.0) + (double) Math
            .max(0, layoutNode.weight) * 1.7;
        layoutNode.category = tone;
        result.nodes.put(layoutNode.nodeId, layoutNode);
        result.categories.put(layoutNode.nodeId, layoutNode.group);
      }

      // The ranges are taken from the rounded, tone-shifted output positions rather than the raw
      // arrays.
      double maxX = -1.7976931348623157E308;
      double maxZ = -1.7976931348623157E308;
      double maxY = -1.7976931348623157E308;
      double minX = 1.7976931348623157E308;
      double minY = 1.7976931348623157E308;
      double minZ = 1.7976931348623157E308;
      Iterator layoutIterator = result.nodes.values().iterator();

      while (layoutIterator.hasNext()) {
        LayoutNode layoutNode = (LayoutNode) layoutIterator.next();
        minX = Math.min(minX, layoutNode.posX);
        maxX = Math.max(maxX, layoutNode.posX);
        minY = Math.min(minY, layoutNode.posY);
        maxY = Math.max(maxY, layoutNode.posY);
        minZ = Math.min(minZ, layoutNode.posZ);
        maxZ = Math.max(maxZ, layoutNode.posZ);
      }

      result.xRange = new double[] { minX, maxX };
      result.yRange = new double[] { minY, maxY };
      result.zRange = new double[] { minZ, maxZ };
      result.elapsedMillis = System.currentTimeMillis() - startMillis;
      return result;
    } else {
      return result;
    }
  }

  /**
   * Every node starts at 0 and each edge adds 1 to both ends, so a self-loop counts 2 and repeated
   * edges count each time. Edge ids with no node are added as keys too.
   */
  public static Map countDegrees(GraphParser.ChartGraph graph) {
    HashMap degrees = new HashMap();
    Iterator iterator = graph.nodes.iterator();

    while (iterator.hasNext()) {
      GraphParser.GraphNode node = (GraphParser.GraphNode) iterator.next();
      degrees.put(node.id, Integer.valueOf(0));
    }

    iterator = graph.edges.iterator();

    while (iterator.hasNext()) {
      GraphParser.GraphEdge edge = (GraphParser.GraphEdge) iterator.next();
      degrees.put(edge.from, Integer.valueOf(degrees.containsKey(edge.from)
          ? ((Integer) degrees.get(edge.from)).intValue() + 1 : 1));
      degrees.put(edge.to, Integer.valueOf(
          degrees.containsKey(edge.to) ? ((Integer) degrees.get(edge.to)).intValue() + 1 : 1));
    }

    return degrees;
  }

  // Longest-path levels, ignoring the back edges found by a depth-first search.
  public static Map computeLevels(GraphParser.ChartGraph graph) {
    HashMap successors = new HashMap();
    ArrayList backEdges = new ArrayList();
    Iterator nodeIterator = graph.nodes.iterator();

    while (nodeIterator.hasNext()) {
      GraphParser.GraphNode node = (GraphParser.GraphNode) nodeIterator.next();
      successors.put(node.id, new ArrayList());
    }

    nodeIterator = graph.edges.iterator();

    while (nodeIterator.hasNext()) {
      GraphParser.GraphEdge edge = (GraphParser.GraphEdge) nodeIterator.next();
      // Only edges with both endpoints present as nodes become successors.
      if (successors.containsKey(edge.from) && graph.nodeIndex.containsKey(edge.to)) {
        ((List) successors.get(edge.from)).add(edge.to);
      }
    }

    // A depth-first search from each unvisited node, in list order, marks the edges that close a
    // cycle. Which edge in a cycle is marked depends on node and successor order.
    HashMap visitState = new HashMap();
    Iterator iterator = graph.nodes.iterator();

    while (iterator.hasNext()) {
      GraphParser.GraphNode node = (GraphParser.GraphNode) iterator.next();
      if (((Integer) visitState.getOrDefault(node.id, Integer.valueOf(0))).intValue() == 0) {
        visitNode(node.id, successors, visitState, graph, backEdges);
      }
    }

    HashMap levels = new HashMap();
    iterator = graph.nodes.iterator();

    while (iterator.hasNext()) {
      GraphParser.GraphNode node = (GraphParser.GraphNode) iterator.next();
      levels.put(node.id, Integer.valueOf(0));
    }

    int count = graph.nodes.size();

    // Repeated relaxation raises each target to at least its source's level + 1, stopping early
    // once a pass changes nothing. Levels are capped at count; a→b→c gives 0, 1, 2. For a→b→a
    // searched from a, b→a is a back edge, so a stays 0 and b gets 1.
    for (int pass = 0; pass < count; ++pass) {
      boolean changed = false;
      Iterator edgeIterator = graph.edges.iterator();

      while (edgeIterator.hasNext()) {
        GraphParser.GraphEdge edge = (GraphParser.GraphEdge) edgeIterator.next();
        // backEdges.contains scans the list with equals for every edge on every pass.
        if (!backEdges.contains(edge) && levels.containsKey(edge.from) && levels.containsKey(edge.to)) {
          int level = ((Integer) levels.get(edge.from)).intValue() + 1;
          if (level > ((Integer) levels.get(edge.to)).intValue() && level <= count) {
            levels.put(edge.to, Integer.valueOf(level));
            changed = true;
          }
        }
      }

      if (!changed) {
        break;
      }
    }

    return levels;
  }

  // Visit state: 0 unvisited, 1 on the current path, 2 finished.
  public static void visitNode(
      final String name,
      final Map successors,
      final Map visitState,
      GraphParser.ChartGraph graph,
      final List backEdges) {
    // Marking the node as on-path before exploring lets a cycle that returns here show up as state
    // 1.
    visitState.put(name, Integer.valueOf(1));
    List targets = (List) successors.get(name);
    if (targets != null) {
      Iterator targetIterator = targets.iterator();

      targetLoop: while (true) {
        while (true) {
          if (!targetIterator.hasNext()) {
            break targetLoop;
          }

          String target = (String) targetIterator.next();
          int state = ((Integer) visitState.getOrDefault(target, Integer.valueOf(0))).intValue();
          // A target still on the path means name→target closes a cycle, and only the first edge
          // in graph.edges with that from and to is recorded. Finished targets (state 2) are
          // skipped.
          if (state == 1) {
            Iterator edgeIterator = graph.edges.iterator();

            while (edgeIterator.hasNext()) {
              GraphParser.GraphEdge edge = (GraphParser.GraphEdge) edgeIterator.next();
              if (name.equals(edge.from) && target.equals(edge.to)) {
                backEdges.add(edge);
                break;
              }
            }
          } else if (state == 0) {
            visitNode(target, successors, visitState, graph, backEdges);
          }
        }
      }
    }

    // Marking finished means later searches reaching this node neither revisit it nor treat it as
    // a cycle.
    visitState.put(name, Integer.valueOf(2));
  }

  // 32-bit FNV-1a hash.
  public static int fnvHash(String name) {
    // The standard offset basis and prime are written as signed ints; int overflow wraps mod 2^32
    // as FNV needs. An empty name returns the basis.
    int hash = -2128831035;

    for (int i = 0; i < name.length(); ++i) {
      hash = (hash ^ name.charAt(i)) * 16777619;
    }

    return hash;
  }

  public static int compareByHash(GraphParser.GraphNode first, GraphParser.GraphNode second) {
    // Different ids can share a hash, and their order then falls back to list order.
    return Integer.compare(fnvHash(first.id), fnvHash(second.id));
  }

  public static String categorize(GraphParser.GraphNode node) {
    if (node == null) {
      return "A";
    } else {
      // The checks run in order: group "A" wins, then the "holders_choice" id, then the pinned set,
      // with "B" as the fallback. A null node gives "A".
      return "A".equals(node.group) ? "A"
          : (
          "holders_choice".equals(node.id)
              ? "L"
              : (
                  node.id != null && pinnedNodeNames.contains(node.id)
                      ? "P"
                      : "B"
              )
      );
    }
  }

  public static int unsignedMod(int hash, int mod) {
    // Masking reads the hash as unsigned, so the result is 0..mod-1 even for negative hashes; -1
    // becomes 4294967295, and 4294967295 % 5 = 0.
    return (int) (((long) hash & 4294967295L) % (long) mod);
  }

  public static double clamp(double value, double min, double max) {
    // A NaN value fails both comparisons and is returned unchanged.
    if (value < min) {
      value = min;
    } else if (value > max) {
      value = max;
    }

    return value;
  }

  public static double round1(double value) {
    // Rounds half up to one decimal: 12.36 becomes 123.6, rounds to 124 and returns 12.4.
    return (double) Math.round(value * 10.0) / 10.0;
  }

  /**
   * Concatenates id:group:weight for each node, then a "|", then from>to for each edge, all in list
   * order. Equal lists give equal strings, reordering changes the string, and a null graph gives
   * "".
   */
  public static String graphSignature(GraphParser.ChartGraph graph) {
    StringBuilder builder = new StringBuilder();
    if (graph == null) {
      return "";
    } else {
      Iterator iterator = graph.nodes.iterator();

      while (iterator.hasNext()) {
        GraphParser.GraphNode node = (GraphParser.GraphNode) iterator.next();
        builder.append(node.id).append(':').append(node.group).append(':').append(node.weight).append(',');
      }

      builder.append('|');
      iterator = graph.edges.iterator();

      while (iterator.hasNext()) {
        GraphParser.GraphEdge edge = (GraphParser.GraphEdge) iterator.next();
        builder.append(edge.from).append('>').append(edge.to).append(',');
      }

      return builder.toString();
    }
  }
}
