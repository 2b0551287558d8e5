package talvator.dars;

public final class EmptyStubWhiskey {
}
