package d.g.a.a.badge;

/**
 * Marks a badge counter. It declares nothing; callers use BadgeCounter directly.
 */
public interface Counter {
}
