package ru.ZalteVio.JCP.math;

/**
 * Эллиптическая кривая y^2 = x^3 + a*x + b над полем вычетов по модулю p.
 */
public class EllipticCurve {

    private final BigIntr a;
    private final BigIntr b;
    private final BigIntr p;

    public EllipticCurve(BigIntr a, BigIntr b, BigIntr p) {
        this.a = new BigIntr(a, 8);
        this.b = new BigIntr(b, 8);
        this.p = new BigIntr(p, 8);
    }

    /** Коэффициент a. */
    public BigIntr a() {
        return a;
    }

    /** Коэффициент b. */
    public BigIntr b() {
        return b;
    }

    /** Модуль p. */
    public BigIntr c() {
        return p;
    }

    /** Константа умножения по модулю: арифметика BigIntr выполняется без неё. */
    public int e() {
        return 0;
    }
}
