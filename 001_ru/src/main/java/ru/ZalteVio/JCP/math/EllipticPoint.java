/*
 * Models a point on an EllipticCurve as three BigIntr coordinates, with zero X and zero Z marking
 * the neutral point that the add variants return an operand unchanged for. It provides addition,
 * doubling, normalization to unit Z and scalar multiplication, all by passing curve.c(), curve.e()
 * and the other curve accessors into BigIntr's routines. Scalar multiplication has two paths:
 * powerTAB uses a 256-entry table from generateTable, which copyRefTable can share, and falls back
 * to powerHEX, which builds 16 entries and walks the scalar in 64 windows. The allocation-free
 * addInto and doubleInto write into caller buffers, and the multiplication loops swap those
 * buffers with the accumulator's coordinates. Work arrays of 17 longs and 8 ints are passed down
 * through every arithmetic call.
 */
package ru.ZalteVio.JCP.math;

import java.util.Arrays;

import ru.ZalteVio.JCP.tools.Array;

public class EllipticPoint
{
  /**
   * Each coordinate is an 8-word BigIntr; powerTAB and powerHEX swap these references with scratch
   * objects rather than copying values into them.
   */
  private BigIntr coordX;
  private BigIntr coordY;
  private BigIntr coordZ;
  /**
   * Stays null until generateTable fills it with 256 entries, where entry i is the result of i
   * successive twice calls starting from this point.
   */
  private EllipticPoint[] refTable = null;

  /**
   * A single static instance shared by every point; toZ1 and onCurve compare Z with it.
   */
  private static final BigIntr unitZ =
                               new BigIntr(BigIntr.ONE, 8);


  public EllipticPoint(BigIntr x, BigIntr y)
  {
    this(x, y, false);
  }

  public EllipticPoint(BigIntr x, BigIntr y, BigIntr z)
  {
    this(x, y, z, false);
  }

  /**
   * With noClone true the given objects become the coordinates directly, so the caller must not
   * reuse them; twice and add pass locals that nothing else refers to. Otherwise each value goes
   * through new BigIntr(.., 8).
   */
  private EllipticPoint(BigIntr x, BigIntr y, BigIntr z, boolean noClone)
  {
    if (noClone)
    {
      coordX = x;
      coordY = y;
      coordZ = z;
    }
    else
    {
      coordX = new BigIntr(x, 8);
      coordY = new BigIntr(y, 8);
      coordZ = new BigIntr(z, 8);
    }
  }

  /**
   * Z is always created fresh with the value one, so the point starts at unit Z.
   */
  private EllipticPoint(BigIntr x, BigIntr y, boolean noClone)
  {
    if (noClone)
    {
      coordX = x;
      coordY = y;
    }
    else
    {
      coordX = new BigIntr(x, 8);
      coordY = new BigIntr(y, 8);
    }
    coordZ = new BigIntr(BigIntr.ONE, 8);
  }

  /**
   * This (0,1,0) triple is what isNull detects, and it is what the add variants produce for equal
   * X with differing Y.
   */
  public EllipticPoint()
  {
    coordX = new BigIntr(BigIntr.ZERO, 8);
    coordY = new BigIntr(BigIntr.ONE, 8);
    coordZ = new BigIntr(BigIntr.ZERO, 8);
  }

  /**
   * Array.separate splits xy into two 8-int halves, one for X and one for Y.
   */
  public EllipticPoint(int[] xy)
  {
    int[] tmpX = new int[8];
    int[] tmpY = new int[8];
    Array.separate(xy, tmpX, tmpY, 8);

    coordX = new BigIntr(tmpX);
    coordY = new BigIntr(tmpY);
    coordZ = new BigIntr(BigIntr.ONE, 8);
  }

  public BigIntr getX()
  {
    return coordX;
  }

  public BigIntr getY()
  {
    return coordY;
  }

  /**
   * Y is not checked, so any triple with zero X and zero Z counts as the neutral point.
   */
  public boolean isNull()
  {
    return coordX.isZero() && coordZ.isZero();
  }

  /**
   * Rewrites this point in place so that Z takes unitZ's value: X and Y are each combined with Z's
   * euclidInverse256 taken against curve.c(). The neutral point and points already at unit Z
   * return untouched, which skips the inversion.
   */
  public void toZ1(EllipticCurve curve)
  {
    long[] w1 = new long[17];

    if (isNull())
    {
      return;
    }

    BigIntr m = curve.c();
    if (!coordZ.equals(unitZ))
    {
      BigIntr zInv = coordZ.euclidInverse256(m);
      BigIntr.a(coordX, coordX, zInv, m,
                curve.e(), w1);
      BigIntr.a(coordY, coordY, zInv, m,
                curve.e(), w1);
      coordZ.a(unitZ);
    }
  }

  /**
   * Brings both points to a common Z and modifies both this point and p, so every add variant
   * changes its operands. The four X and Y steps must run before the Z steps because they read the
   * original Z values. The equality tests that follow in the callers rely on this shared Z.
   */
  private void alignZ(EllipticPoint p, EllipticCurve curve,
                      long[] w1)
  {
    BigIntr m = curve.c();

    BigIntr.a(coordX, coordX, p.coordZ, m,
              curve.e(), w1);
    BigIntr.a(coordY, coordY, p.coordZ, m,
              curve.e(), w1);

    BigIntr.a(p.coordX, p.coordX, coordZ, m,
              curve.e(), w1);
    BigIntr.a(p.coordY, p.coordY, coordZ, m,
              curve.e(), w1);

    BigIntr.a(coordZ, coordZ, p.coordZ, m,
              curve.e(), w1);
    p.coordZ.a(coordZ);
  }

  /**
   * Builds left and right2 from the coordinates together with curve.a() and curve.b() and compares
   * them; the neutral point is reported as lying on the curve.
   */
  public boolean onCurve(EllipticCurve curve)
  {
    long[] w1 = new long[17];
    BigIntr left = new BigIntr(BigIntr.ONE, 8);
    BigIntr right2 = new BigIntr(BigIntr.ONE, 8);
    BigIntr tmp2 = new BigIntr(BigIntr.ONE, 8);

    if (isNull())
    {
      return true;
    }
    BigIntr m = curve.c();

    // At unit Z the shorter branch leaves out the Z terms. In the other branch, tmp2 holds the
    // value derived from Z once and is used with both curve.b() and curve.a().
    if (coordZ.equals(unitZ))
    {
      BigIntr.a(left, curve.a(), coordX, m,
                curve.e(), w1);
      BigIntr.b(left, left, curve.b(), m);
      BigIntr.a(right2, coordX, m,
                curve.e(), w1);
      BigIntr.a(right2, right2, coordX, m,
                curve.e(), w1);
      BigIntr.b(left, right2, left, m);
      BigIntr.a(right2, coordY, m,
                curve.e(), w1);
    }
    else
    {
      BigIntr.a(tmp2, coordZ, m, curve.e(), w1);
      BigIntr.a(right2, tmp2, curve.b(), m,
                curve.e(), w1);
      BigIntr.a(left, coordY, m, curve.e(), w1);
      BigIntr.a(left, left, right2, m);
      BigIntr.a(left, left, coordZ, m, curve.e(), w1);
      BigIntr.a(tmp2, tmp2, curve.a(), m,
                curve.e(), w1);
      BigIntr.a(right2, coordX, m, curve.e(), w1);
      BigIntr.b(right2, right2, tmp2, m);
      BigIntr.a(right2, right2, coordX, m,
                curve.e(), w1);
    }
    return left.equals(right2);
  }

  /**
   * Neutral points match only each other. Otherwise each point's X and Y are combined with the
   * other point's Z, and the differences are checked against ZERO.modCSP, so the two points need
   * not share a Z.
   */
  public boolean equals(EllipticPoint p, EllipticCurve curve)
  {
    if (isNull() || p.isNull())
    {
      return (isNull() && p.isNull()) ? true : false;
    }

    return (coordX.a(p.coordZ, curve.c(), curve.e()).
                subCSP(p.coordX.a(coordZ, curve.c(), curve.e()), curve.c())
                    .
                    equals(BigIntr.ZERO.modCSP(curve.c())) &&
          coordY.a(p.coordZ, curve.c(), curve.e()).
                subCSP(p.coordY.a(coordZ, curve.c(), curve.e()), curve.c())
                    .
                    equals(BigIntr.ZERO.modCSP(curve.c())));
  }

  /**
   * When either operand is neutral, the other operand itself is returned rather than a copy, so
   * changing the result changes an input. In every other case alignZ runs first and rewrites both
   * operands.
   */
  public EllipticPoint add(EllipticPoint p, EllipticCurve curve)
  {
    if (isNull())
    {
      return p;
    }
    else if (p.isNull())
    {
      return this;
    }

    long[] w1 = new long[17];
    int[] w2 = new int[8];

    BigIntr rX1 = new BigIntr(BigIntr.ZERO, 8);
    BigIntr rY1 = new BigIntr(BigIntr.ZERO, 8);
    BigIntr A = new BigIntr(BigIntr.ZERO, 8);
    BigIntr B = new BigIntr(BigIntr.ZERO, 8);
    BigIntr m = curve.c();

    alignZ(p, curve, w1);

    // After alignZ, equal X with equal Y is sent to twice, and equal X with different Y gives the
    // neutral point. Only points with distinct X reach the general steps.
    if (coordX.equals(p.coordX))
    {
      if (coordY.equals(p.coordY))
      {
        // rX1, A, rY1 and B serve twice only as scratch; the point it returns has its own freshly
        // created coordinates.
        return twice(curve, rX1, A, rY1, B, w1, w2);
      }
      else
      {
        p = new EllipticPoint();
        return p;
      }
    }

    BigIntr X3 = new BigIntr(BigIntr.ZERO, 8);
    BigIntr D = new BigIntr(BigIntr.ZERO, 8);
    // deltaX is reused below to hold the resulting Z coordinate
    BigIntr deltaX = p.coordX.subCSP(coordX, m);

    BigIntr.b(rX1, p.coordX, coordX, m);
    BigIntr.a(rY1, p.coordY, coordY, m);
    BigIntr.a(A, rY1, m, curve.e(), w1);

    BigIntr.a(X3, A, deltaX, m, curve.e(), w1);
    BigIntr.a(X3, X3, coordZ, m, curve.e(), w1);

    BigIntr.a(B, deltaX, m, curve.e(), w1);
    BigIntr.a(D, coordX, m);
    BigIntr.b(D, p.coordX, D, m);
    BigIntr.a(D, D, B, m, curve.e(), w1);
    BigIntr.a(A, coordZ, A, m, curve.e(), w1);

    BigIntr.a(D, D, A, m);
    BigIntr.a(D, D, rY1, m, curve.e(), w1);

    BigIntr.a(B, deltaX, B, m, curve.e(), w1);
    BigIntr.a(A, rX1, B, m, curve.e(), w1);
    BigIntr.a(X3, X3, A, m);

    BigIntr.a(deltaX, coordZ, B, m, curve.e(), w1);

    BigIntr.a(B, coordY, B, m, curve.e(), w1);
    BigIntr.a(D, D, B, m);

    // X3, D and deltaX are stored without copying because no other object refers to them. The
    // remaining temporaries and both work arrays are zeroed afterwards.
    EllipticPoint result = new EllipticPoint(X3, D, deltaX, true);

    rX1.clear();
    rY1.clear();
    A.clear();
    B.clear();

    Arrays.fill(w1, 0, 17, 0);
    Array.clear(w2);

    return result;
  }

  /**
   * Runs the same steps as add, but the sum goes into rX, rY and rZ, and every temporary comes
   * from the caller. As a result, repeated calls allocate nothing except on the equal-X,
   * different-Y branch. The outputs must not be this point's coordinate objects, because coordX,
   * coordY and coordZ are still read after rX, rY and rZ are written.
   */
  private void addInto(BigIntr rX, BigIntr rY, BigIntr rZ,
                       EllipticPoint p, EllipticCurve curve,
                       BigIntr rX1, BigIntr rY1, BigIntr rZ1,
                       BigIntr A, long[] w1, int[] w2)
  {
    if (isNull())
    {
      rX.a(p.coordX);
      rY.a(p.coordY);
      rZ.a(p.coordZ);
      return;
    }
    else if (p.isNull())
    {
      rX.a(coordX);
      rY.a(coordY);
      rZ.a(coordZ);
      return;
    }

    BigIntr m = curve.c();

    alignZ(p, curve, w1);

    if (coordX.equals(p.coordX))
    {
      if (coordY.equals(p.coordY))
      {
        doubleInto(rX, rY, rZ, curve, A, rX1, rY1, rZ1, w1, w2);
      }
      else
      {
        EllipticPoint result = new EllipticPoint();
        rX.a(result.coordX);
        rY.a(result.coordY);
        rZ.a(result.coordZ);
      }
      return;
    }

    // rZ serves as a temporary built from both X coordinates until the final Z is written into it
    // near the end.
    BigIntr.a(rZ, p.coordX, coordX, m);
    BigIntr.b(rX1, p.coordX, coordX, m);

    BigIntr.a(rY1, p.coordY, coordY, m);
    BigIntr.a(A, rY1, m, curve.e(), w1);

    BigIntr.a(rX, A, rZ, m, curve.e(), w1);
    BigIntr.a(rX, rX, coordZ, m, curve.e(), w1);

    BigIntr.a(rZ1, rZ, m, curve.e(), w1);
    BigIntr.a(rY, coordX, m);
    BigIntr.b(rY, p.coordX, rY, m);
    BigIntr.a(rY, rY, rZ1, m, curve.e(), w1);

    BigIntr.a(A, coordZ, A, m, curve.e(), w1);
    BigIntr.a(rY, rY, A, m);
    BigIntr.a(rY, rY, rY1, m, curve.e(), w1);

    BigIntr.a(rZ1, rZ, rZ1, m, curve.e(), w1);
    BigIntr.a(A, rX1, rZ1, m, curve.e(), w1);
    BigIntr.a(rX, rX, A, m);

    BigIntr.a(rZ, coordZ, rZ1, m, curve.e(), w1);

    BigIntr.a(rZ1, coordY, rZ1, m, curve.e(), w1);
    BigIntr.a(rY, rY, rZ1, m);
  }

  /**
   * A variant of addInto in which p's Y is first passed through BigIntr.c into rTmp, and only rTmp
   * is used after that, including in the neutral-this branch and the equal-Y test. This point's Y
   * is used as it stands.
   */
  private void addIntoAffine(BigIntr X3, BigIntr Y3, BigIntr Z3,
                             EllipticPoint p, EllipticCurve curve,
                             BigIntr rX1, BigIntr rY1, BigIntr rZ1,
                             BigIntr A, BigIntr rTmp,
                             long[] w1, int[] w2)
  {
    if (isNull())
    {
      X3.a(p.coordX);
      BigIntr.c(rTmp, p.coordY, curve.c());
      Y3.a(rTmp);
      Z3.a(p.coordZ);
      return;
    }
    else if (p.isNull())
    {
      X3.a(coordX);
      Y3.a(coordY);
      Z3.a(coordZ);
      return;
    }

    BigIntr m = curve.c();

    alignZ(p, curve, w1);

    // rTmp is taken after alignZ, so it is based on p's rewritten Y.
    BigIntr.c(rTmp, p.coordY, curve.c());

    if (coordX.equals(p.coordX))
    {
      if (coordY.equals(rTmp))
      {
        doubleInto(X3, Y3, Z3, curve, A, rX1, rY1, rZ1, w1, w2);
      }
      else
      {
        EllipticPoint result = new EllipticPoint();
        X3.a(result.coordX);
        Y3.a(result.coordY);
        Z3.a(result.coordZ);
      }
      return;
    }

    BigIntr.a(Z3, p.coordX, coordX, m);
    BigIntr.b(rX1, p.coordX, coordX, m);

    BigIntr.a(rY1, rTmp, coordY, m);
    BigIntr.a(A, rY1, m, curve.e(), w1);

    BigIntr.a(X3, A, Z3, m, curve.e(), w1);
    BigIntr.a(X3, X3, coordZ, m, curve.e(), w1);

    BigIntr.a(rZ1, Z3, m, curve.e(), w1);
    BigIntr.a(Y3, coordX, m);
    BigIntr.b(Y3, p.coordX, Y3, m);
    BigIntr.a(Y3, Y3, rZ1, m, curve.e(), w1);

    BigIntr.a(A, coordZ, A, m, curve.e(), w1);
    BigIntr.a(Y3, Y3, A, m);
    BigIntr.a(Y3, Y3, rY1, m, curve.e(), w1);

    BigIntr.a(rZ1, Z3, rZ1, m, curve.e(), w1);
    BigIntr.a(A, rX1, rZ1, m, curve.e(), w1);
    BigIntr.a(X3, X3, A, m);

    BigIntr.a(Z3, coordZ, rZ1, m, curve.e(), w1);

    BigIntr.a(rZ1, coordY, rZ1, m, curve.e(), w1);
    BigIntr.a(Y3, Y3, rZ1, m);
  }

  /**
   * Returns a new point whose X, Y and Z are the locals B, A and C, stored without copying. The
   * arguments rY, rZ, rX and D are caller scratch and are overwritten. This point is only read,
   * and a neutral point yields a fresh neutral point.
   */
  private EllipticPoint twice(EllipticCurve curve,
                              BigIntr rY, BigIntr rZ, BigIntr rX,
                              BigIntr D, long[] w1, int[] w2)
  {
    if (isNull())
    {
      return new EllipticPoint();
    }

    BigIntr B = new BigIntr(BigIntr.ZERO, 8);
    BigIntr A = new BigIntr(BigIntr.ZERO, 8);
    BigIntr C = new BigIntr(BigIntr.ZERO, 8);

    BigIntr m = curve.c();

    BigIntr.a(B, coordX, m, curve.e(), w1);
    BigIntr.a(B, B, m, w2);
    BigIntr.a(A, curve.a(), coordZ, m, curve.e(), w1);
    BigIntr.a(A, A, coordZ, m, curve.e(), w1);
    BigIntr.b(rZ, B, A, m);
    BigIntr.a(D, coordY, coordZ, m, curve.e(), w1);
    BigIntr.a(B, coordX, D, m, curve.e(), w1);
    BigIntr.a(rX, B, coordY, m, curve.e(), w1);
    BigIntr.a(B, rZ, m, curve.e(), w1);
    BigIntr.a(C, D, m, curve.e(), w1);
    BigIntr.b(A, rX, m, w2);
    BigIntr.a(A, A, B, m);
    BigIntr.a(A, rZ, A, m, curve.e(), w1);
    BigIntr.b(rZ, C, m);
    BigIntr.a(rY, coordY, m, curve.e(), w1);
    BigIntr.a(rZ, rY, rZ, m, curve.e(), w1);
    BigIntr.a(A, A, rZ, m);
    BigIntr.a(rZ, D, C, m, curve.e(), w1);
    BigIntr.b(C, rZ, m);
    BigIntr.b(rZ, rX, m);
    BigIntr.a(B, B, rZ, m);
    BigIntr.a(B, D, B, m, curve.e(), w1);
    BigIntr.a(B, B, m);

    return new EllipticPoint(B, A, C, true);
  }

  /**
   * The allocation-free counterpart of twice: the result goes to rX, rY and rZ, while rY1, rZ1,
   * rX1 and A are scratch. The outputs must be separate objects from this point's coordinates,
   * because coordX, coordY and coordZ are read after rX and rY are first written.
   */
  private void doubleInto(BigIntr rX, BigIntr rY, BigIntr rZ,
                          EllipticCurve curve,
                          BigIntr rY1, BigIntr rZ1, BigIntr rX1,
                          BigIntr A, long[] w1, int[] w2)
  {
    if (isNull())
    {
      rX.a(coordX);
      rY.a(coordY);
      rZ.a(coordZ);
      return;
    }

    BigIntr m = curve.c();

    BigIntr.a(rX, coordX, m, curve.e(), w1);
    BigIntr.a(rX, rX, m, w2);
    BigIntr.a(rY, curve.a(), coordZ, m, curve.e(), w1);
    BigIntr.a(rY, rY, coordZ, m, curve.e(), w1);
    BigIntr.b(rZ1, rX, rY, m);
    BigIntr.a(A, coordY, coordZ, m, curve.e(), w1);
    BigIntr.a(rX, coordX, A, m, curve.e(), w1);
    BigIntr.a(rX1, rX, coordY, m, curve.e(), w1);
    BigIntr.a(rX, rZ1, m, curve.e(), w1);
    BigIntr.a(rZ, A, m, curve.e(), w1);
    BigIntr.b(rY, rX1, m, w2);
    BigIntr.a(rY, rY, rX, m);
    BigIntr.a(rY, rZ1, rY, m, curve.e(), w1);
    BigIntr.b(rZ1, rZ, m);
    BigIntr.a(rY1, coordY, m, curve.e(), w1);
    BigIntr.a(rZ1, rY1, rZ1, m, curve.e(), w1);
    BigIntr.a(rY, rY, rZ1, m);
    BigIntr.a(rZ1, A, rZ, m, curve.e(), w1);
    BigIntr.b(rZ, rZ1, m);
    BigIntr.b(rZ1, rX1, m);
    BigIntr.a(rX, rX, rZ1, m);
    BigIntr.a(rX, A, rX, m, curve.e(), w1);
    BigIntr.a(rX, rX, m);
  }

  /**
   * Shares p's array itself. powerTAB on this point then adds p's entries regardless of this
   * point's own coordinates.
   */
  public void copyRefTable(EllipticPoint p)
  {
    refTable = p.refTable;
  }


  /**
   * Entry 0 goes through the copying constructor, with Z left as it is, and each later entry comes
   * from twice on the entry before it. Earlier entries stay unchanged, and B, A, C, D, w1 and w2
   * are reused as scratch across all 255 calls. Returns this so the call can be chained.
   */
  public EllipticPoint generateTable(EllipticCurve curve)
  {
    long[] w1 = new long[17];
    BigIntr B = new BigIntr(BigIntr.ZERO, 8);
    BigIntr C = new BigIntr(BigIntr.ZERO, 8);
    BigIntr A = new BigIntr(BigIntr.ZERO, 8);
    BigIntr D = new BigIntr(BigIntr.ZERO, 8);
    int[] w2 = new int[8];

    refTable = new EllipticPoint[256];
    refTable[0] = new EllipticPoint(coordX, coordY, coordZ);

    for (int i = 1; i < 256; i++)
    {
      refTable[i] = refTable[i - 1].twice(curve,
                                          B, A, C, D,
                                          w1, w2);
    }
    return this;
  }

  /**
   * Calls toZ1 first, so this point's own coordinates are rewritten; without a table it hands off
   * to powerHEX. The scalar is worked on as a copy of k. R starts neutral, so its first addInto
   * just takes P's values.
   */
  public EllipticPoint powerTAB(BigIntr k, EllipticCurve curve)
  {
    long[] w1 = new long[17];

    BigIntr B = new BigIntr(BigIntr.ZERO, 8);
    BigIntr C = new BigIntr(BigIntr.ZERO, 8);
    BigIntr A = new BigIntr(BigIntr.ZERO, 8);
    BigIntr D = new BigIntr(BigIntr.ZERO, 8);

    int[] w2 = new int[8];
    BigIntr newX = new BigIntr(BigIntr.ZERO, 8);
    BigIntr newY = new BigIntr(BigIntr.ZERO, 8);
    BigIntr newZ = new BigIntr(BigIntr.ZERO, 8);

    if (isNull())
    {
      return new EllipticPoint();
    }

    toZ1(curve);

    if (refTable == null)
    {
      return powerHEX(k, curve);
    }

    EllipticPoint R = new EllipticPoint();
    EllipticPoint P = new EllipticPoint();
    BigIntr scalar = new BigIntr(k, 8);
    // The loop indexes refTable by i up to the bit length. A bit length of 256 reaches index 255,
    // the last entry, and a longer scalar would index past the table.
    int scalarLength = scalar.getBitLength();
    for (int i = 0; i < scalarLength; i++)
    {
      if (scalar.a(i))
      {
        // Values are loaded into the scratch point P because addInto runs alignZ, which rewrites
        // its argument; passing refTable[i] directly would alter the table.
        P.coordX.a(refTable[i].coordX);
        P.coordY.a(refTable[i].coordY);
        P.coordZ.a(refTable[i].coordZ);
        R.addInto(newX, newY, newZ, P, curve,
                  A, D, C, B, w1, w2);
        // addInto cannot write into R's own coordinates, so its result goes to newX, newY and newZ
        // and the references are swapped. R takes the result, and its old objects become the next
        // call's outputs.
        BigIntr tmp;
        tmp = R.coordX;
        R.coordX = newX;
        newX = tmp;
        tmp = R.coordY;
        R.coordY = newY;
        newY = tmp;
        tmp = R.coordZ;
        R.coordZ = newZ;
        newZ = tmp;
      }
    }

    // R leaves at unitZ, and the scratch values and work arrays are zeroed before it is returned.
    R.toZ1(curve);

    Arrays.fill(w1, 0, 17, 0);
    Array.clear(w2);

    B.clear();
    C.clear();
    A.clear();
    D.clear();
    newX.clear();
    newY.clear();
    newZ.clear();

    return R;
  }

  /**
   * Normalizes this point with toZ1, builds the 16-entry REFS, then walks the scalar in steps of
   * four doublings followed by one table addition.
   */
  public EllipticPoint powerHEX(BigIntr k, EllipticCurve curve)
  {
    long[] w1 = new long[17];

    BigIntr B = new BigIntr(BigIntr.ZERO, 8);
    BigIntr C = new BigIntr(BigIntr.ZERO, 8);
    BigIntr A = new BigIntr(BigIntr.ZERO, 8);
    BigIntr D = new BigIntr(BigIntr.ZERO, 8);

    int[] w2 = new int[8];
    BigIntr newX = new BigIntr(BigIntr.ZERO, 8);
    BigIntr newY = new BigIntr(BigIntr.ZERO, 8);
    BigIntr newZ = new BigIntr(BigIntr.ZERO, 8);

    if (isNull())
    {
      return new EllipticPoint();
    }

    toZ1(curve);

    EllipticPoint R = new EllipticPoint();
    // Index 0 is the neutral point, index 1 is a copy of this point, and 2, 4 and 8 come from
    // repeated twice calls. Every other index n is built by addInto from two earlier entries whose
    // indices sum to n, for example 13 from 9 and 4, so each line uses only entries made above it.
    EllipticPoint[] REFS = new EllipticPoint[16];
    REFS[0] = new EllipticPoint();
    REFS[1] = new EllipticPoint(coordX, coordY, coordZ, false);
    REFS[2] = REFS[1].twice(curve, A, B, D, C, w1, w2);
    REFS[4] = REFS[2].twice(curve, A, B, D, C, w1, w2);
    REFS[8] = REFS[4].twice(curve, A, B, D, C, w1, w2);

    REFS[1].addInto(newX, newY, newZ, REFS[2], curve,
                    A, D, C, B, w1, w2);
    // noClone is false because newX, newY and newZ are overwritten by the next addInto; storing
    // them directly would make several entries share the same objects.
    REFS[3] = new EllipticPoint(newX, newY, newZ, false);
    REFS[2].addInto(newX, newY, newZ, REFS[3], curve,
                    A, D, C, B, w1, w2);
    REFS[5] = new EllipticPoint(newX, newY, newZ, false);
    REFS[2].addInto(newX, newY, newZ, REFS[4], curve,
                    A, D, C, B, w1, w2);
    REFS[6] = new EllipticPoint(newX, newY, newZ, false);
    REFS[4].addInto(newX, newY, newZ, REFS[3], curve,
                    A, D, C, B, w1, w2);
    REFS[7] = new EllipticPoint(newX, newY, newZ, false);
    REFS[5].addInto(newX, newY, newZ, REFS[4], curve,
                    A, D, C, B, w1, w2);
    REFS[9] = new EllipticPoint(newX, newY, newZ, false);
    REFS[6].addInto(newX, newY, newZ, REFS[4], curve,
                    A, D, C, B, w1, w2);
    REFS[10] = new EllipticPoint(newX, newY, newZ, false);
    REFS[7].addInto(newX, newY, newZ, REFS[4], curve,
                    A, D, C, B, w1, w2);
    REFS[11] = new EllipticPoint(newX, newY, newZ, false);
    REFS[8].addInto(newX, newY, newZ, REFS[4], curve,
                    A, D, C, B, w1, w2);
    REFS[12] = new EllipticPoint(newX, newY, newZ, false);
    REFS[9].addInto(newX, newY, newZ, REFS[4], curve,
                    A, D, C, B, w1, w2);
    REFS[13] = new EllipticPoint(newX, newY, newZ, false);
    REFS[10].addInto(newX, newY, newZ, REFS[4], curve,
                     A, D, C, B, w1, w2);
    REFS[14] = new EllipticPoint(newX, newY, newZ, false);
    REFS[11].addInto(newX, newY, newZ, REFS[4], curve,
                     A, D, C, B, w1, w2);
    REFS[15] = new EllipticPoint(newX, newY, newZ, false);

    BigIntr scalar = new BigIntr(k, 8);
    // i runs from 7 down to 0 and j from 28 down to 0 in steps of 4, giving 8 times 8 = 64
    // windows. Each window costs four doubleInto calls and one addInto, so every scalar takes 256
    // doublings and 64 additions. scalar.a(i, j) must return 0 to 15 to index REFS.
    for (int i = 7; i >= 0; i--)
    {
      for (int j = 28; j >= 0; j = j - 4)
      {
        for (int k1 = 0; k1 < 4; k1++)
        {
          // The same write-then-swap pattern as the additions keeps doubleInto from writing into
          // R's own coordinates.
          R.doubleInto(newX, newY, newZ, curve, B, A, D, C, w1, w2);
          BigIntr tmp;
          tmp = R.coordX;
          R.coordX = newX;
          newX = tmp;
          tmp = R.coordY;
          R.coordY = newY;
          newY = tmp;
          tmp = R.coordZ;
          R.coordZ = newZ;
          newZ = tmp;
        }
        R.addInto(newX, newY, newZ, REFS[scalar.a(i, j)], curve,
                  A, D, C, B, w1, w2);
        BigIntr tmp;
        tmp = R.coordX;
        R.coordX = newX;
        newX = tmp;
        tmp = R.coordY;
        R.coordY = newY;
        newY = tmp;
        tmp = R.coordZ;
        R.coordZ = newZ;
        newZ = tmp;
      }
    }

    // Z is brought back to unitZ before the scratch values are wiped.
    R.toZ1(curve);

    Arrays.fill(w1, 0, 17, 0);
    Array.clear(w2);

    B.clear();
    C.clear();
    A.clear();
    D.clear();
    newX.clear();
    newY.clear();
    newZ.clear();

    return R;
  }
}
