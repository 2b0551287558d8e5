package talvator.dars;

public final class EmptyStubFoxtrot {
}
