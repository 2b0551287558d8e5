package talvator.dars;

public final class EmptyStubIndia {
}
