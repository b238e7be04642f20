/*
 * Parses the query language into a FishQuery. query() consumes "select revisions", then the
 * optional from, where, order by, group by, return and limit sections in that fixed order, and
 * then end of input. Predicates after "where" are built by recursive descent: clauses() makes an
 * OrClause of clauses2() results, clauses2() makes an AndClause of clause() results, and clause()
 * dispatches on one or two lookahead tokens to one rule per predicate kind. All rules consume the
 * same token stream through match, LA and LT. Syntax errors raise NoViableAltException, and bad
 * limit numbers and bad regexes raise RecognitionException.
 */
package com.evbevex.fisheye.search.query;

import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.ParserSharedInputState;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenBuffer;
import antlr.TokenStream;
import antlr.TokenStreamException;

import com.evbevex.crucible.model.managers.StateManager;
import com.evbevex.fisheye.Path;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The token type constants used by the rules come from QueryLangParserTokenTypes. Several rules
 * test LA(2), so the parser needs at least two tokens of lookahead.
 */
public class QueryLangParser extends LLkParser implements QueryLangParserTokenTypes
 {

    /**
     * Accepts zero and any larger int, so "limit 0" passes. A negative number, non-numeric text,
     * or a number too large for an int (parseInt rejects it) raises RecognitionException carrying
     * errMsg. For example, "-3" fails the sign check, and "abc" or "99999999999" fail inside
     * parseInt.
     */
    private int word2PositiveInt(Token t, String errMsg) throws RecognitionException {
        try {
            int number = Integer.parseInt(t.getText());
            if (number < 0) {
                throw new RecognitionException(errMsg);
            }
            return number;
        } catch (NumberFormatException e) {
            throw new RecognitionException(errMsg);
        }
    }

/**
 * Setting tokenNames lets error messages show token names such as "where" instead of bare type
 * numbers.
 */
protected QueryLangParser(TokenBuffer tokenBuf, int k) {
  super(tokenBuf,k);
  tokenNames = _tokenNames;
}

/**
 * Defaults to a lookahead of 2, which is the depth that the LA(2) tests in query(), clause() and
 * the other rules need.
 */
public QueryLangParser(TokenBuffer tokenBuf) {
  this(tokenBuf,2);
}

protected QueryLangParser(TokenStream lexer, int k) {
  super(lexer,k);
  tokenNames = _tokenNames;
}

public QueryLangParser(TokenStream lexer) {
  this(lexer,2);
}

public QueryLangParser(ParserSharedInputState state) {
  super(state,2);
  tokenNames = _tokenNames;
}

/**
 * The main query rule
 */
	public final FishQuery  query() throws RecognitionException, TokenStreamException {
		// These hold the WORD tokens of the three limit forms, so their text can be converted once
		// the form is known.
		Token  limit0 = null;
		Token  limit1 = null;
		Token  limit2 = null;
		Token  limit3 = null;
		Token  limit4 = null;
		
		            Clause whereClause = null;
		            ReturnClause rt = null;
		            String               s = null;
		        
		
		
		        FishQuery qb = new FishQuery();
		    
		
		match(4); // "select"
		match(5); // "revisions"
		{
		// Each optional section ends with a switch whose empty case lists the tokens that may
		// start a later section, or EOF. An absent section therefore falls through, and a section
		// out of order fails. For example, "select revisions where x order by date" passes, but
		// putting "group by" before "order by" throws at the "order" token.
		switch ( LA(1)) {
		case 6: // "from"
		{
			match(6);
			{
			switch ( LA(1)) {
			case 7: // "dir"
			{
				match(7);
				break;
			}
			case 8: // "directory"
			{
				match(8);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			// word() also accepts DATE and string-literal tokens, so a quoted path with spaces can
			// be given.
			s=word();
			
			          qb.setFromPath(new Path(s));
			      
			break;
		}
		case EOF:
		case 9:
		case 10:
		case 15:
		case 18:
		case 22:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1)) {
		case 9: // "where"
		{
			match(9);
			// The whole where expression becomes a single Clause tree rooted at an OrClause, even
			// when it holds only one predicate.
			whereClause=clauses();
			
			          qb.setWhereClause(whereClause);
			      
			break;
		}
		case EOF:
		case 10:
		case 15:
		case 18:
		case 22:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1)) {
		case 10: // "order"
		{
			match(10);
			match(11); // "by"
			match(12); // "date"
			
			          // Only date ordering exists. When neither asc nor desc follows, the parser
			          // does not set the direction, so FishQuery keeps whatever direction it
			          // starts with.
			          qb.setOrderBy(FishQuery.ORDER_BY_TYPE.DATE);
			      
			{
			switch ( LA(1)) {
			case 13: // "asc"
			{
				match(13);
				
				          qb.setOrderByDirection(FishQuery.ORDER_BY_DIR.ASCENDING);
				      
				break;
			}
			case 14: // "desc"
			{
				match(14);
				
				          qb.setOrderByDirection(FishQuery.ORDER_BY_DIR.DESCENDING);
				      
				break;
			}
			case EOF:
			case 15:
			case 18:
			case 22:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			break;
		}
		case EOF:
		case 15:
		case 18:
		case 22:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1)) {
		case 15: // "group"
		{
			match(15);
			match(11); // "by"
			{
			switch ( LA(1)) {
			case 7: // "dir"
			{
				match(7);
				
				              // Both the dir and directory spellings map to group value 3. The
				              // file keyword maps to 2 and changeset maps to 4.
				              qb.setGroupBy(3);
				          
				break;
			}
			case 8: // "directory"
			{
				match(8);
				
				              qb.setGroupBy(3);
				          
				break;
			}
			case 16: // "file"
			{
				match(16);
				
				              qb.setGroupBy(2);
				          
				break;
			}
			case 17: // "changeset"
			{
				match(17);
				
				              qb.setGroupBy(4);
				              
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			break;
		}
		case EOF:
		case 18:
		case 22:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1)) {
		case 22: // "return"
		{
			rt=returnClause();
			
			              qb.setReturnClause(rt);
			          
			break;
		}
		case EOF:
		case 18:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1)) {
		case 18: // "limit"
		{
			match(18);
			
			        String durationErr = "limit duration must be a positive integer";
			        String offsetErr = "limit offset must be a positive integer";
			        int offset, duration;
			    
			{
			// The "limit N" form is chosen only when N is the very last token. "limit 5" gives
			// offset 0 and duration 5, while "limit 5 where" matches none of the three branches
			// and throws.
			if ((LA(1)==WORD) && (LA(2)==EOF)) {
				limit0 = LT(1);
				match(WORD);
				
				        offset = 0;
				        duration = word2PositiveInt(limit0, durationErr);
				    
			}
			else if ((LA(1)==WORD) && (LA(2)==21)) {
				// In "limit 10 offset 20", the first word is the duration and the word after
				// "offset" is the offset.
				limit1 = LT(1);
				match(WORD);
				match(21); // "offset"
				limit2 = LT(1);
				match(WORD);
				
				        duration = word2PositiveInt(limit1, durationErr);
				        offset = word2PositiveInt(limit2, offsetErr);
				    
			}
			else if ((LA(1)==WORD) && (LA(2)==COMMA)) {
				limit3 = LT(1);
				match(WORD);
				match(COMMA);
				limit4 = LT(1);
				match(WORD);
				
				        // In the comma form the first number is the duration and the second the
				        // offset, as in the "offset" form: "limit 10, 20" and "limit 10 offset 20"
				        // both give duration 10 and offset 20.
				        duration = word2PositiveInt(limit3, durationErr);
				        offset = word2PositiveInt(limit4, offsetErr);
				    
			}
			else {
				throw new NoViableAltException(LT(1), getFilename());
			}
			
			}
			
			        // setLimit takes the offset first and the duration second, which is the
			        // reverse of the order they are written in the query.
			        qb.setLimit(offset, duration);
			    
			break;
		}
		case EOF:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		// Requiring EOF rejects any trailing tokens after the last section that was recognised.
		match(Token.EOF_TYPE);
		return qb;
	}
	
	/**
	 * Returns the raw token text for WORD and DATE tokens. For a DATE this is its text, not the
	 * parsed timestamp that dateExpression() returns. A string literal goes through string() and
	 * yields the lexer's stored value instead of getText().
	 */
	protected final String  word() throws RecognitionException, TokenStreamException {
		String w;
		
		Token  wr = null;
		Token  dt = null;
		
		
		w = null;
		
		
		{
		switch ( LA(1)) {
		case WORD:
		{
			wr = LT(1);
			match(WORD);
			
			              w = wr.getText();
			          
			break;
		}
		case DATE:
		{
			dt = LT(1);
			match(DATE);
			
			              w = dt.getText();
			          
			break;
		}
		case STRING_LITERAL:
		{
			w=string();
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		return w;
	}
	
	/**
	 * Gives "or" the lowest precedence. Each operand is a clauses2() conjunction, so "a or b and
	 * c" builds Or[And[a], And[b, c]]. A lone predicate still ends up wrapped as Or[And[p]].
	 */
	public final Clause  clauses() throws RecognitionException, TokenStreamException {
		Clause ret;
		
		
		    Clause c = null;
		    OrClause r = null;
		    ret = r = new OrClause();
		
		
		c=clauses2();
		
		              r.addClause(c);
		          
		{
		_loop20:
		do {
			// The loop ends at the first token that is not "or". That token is then checked by the
			// caller, for example by RPAREN in clause() or by the section switches in query().
			if ((LA(1)==41)) { // "or"
				match(41);
				c=clauses2();
				
				                  r.addClause(c);
				              
			}
			else {
				break _loop20;
			}
			
		} while (true);
		}
		return ret;
	}
	
	/**
	 * Needs at least one field after "return". Further fields are separated by commas and added in
	 * the order written. The parser does not reject duplicates, so "return path, path" adds two
	 * PathField objects.
	 */
	public final ReturnClause  returnClause() throws RecognitionException, TokenStreamException {
		ReturnClause ret;
		
		
		        ret = new ReturnClause();
		        ReturnClause.Field field;
		    
		
		match(22); // "return"
		field=returnField();
		
		      ret.addField(field);
		  
		{
		_loop38:
		do {
			if ((LA(1)==COMMA)) {
				match(COMMA);
				field=returnField();
				
				      ret.addField(field);
				  
			}
			else {
				break _loop38;
			}
			
		} while (true);
		}
		return ret;
	}
	
	/**
	 * Maps each return keyword to a new field object. An optional "as name" then sets its column
	 * name, and the name may be a word, date or string literal. The follow set (EOF, limit or
	 * comma) means "return path as p limit 5" parses, but "return path order by date" is rejected,
	 * because return must come after order by.
	 */
	public final ReturnClause.Field  returnField() throws RecognitionException, TokenStreamException {
		ReturnClause.Field field;
		
		
		    field = null;
		    String             name = null;
		
		
		{
		switch ( LA(1)) {
		case 12: // "date"
		{
			match(12);
			
			      field = new ReturnClause.DateField();
			  
			break;
		}
		case 23: // "path"
		{
			match(23);
			
			      field = new ReturnClause.PathField();
			  
			break;
		}
		case 24: // "revision"
		{
			match(24);
			
			      field = new ReturnClause.RevisionField();
			  
			break;
		}
		case 25: // "ancestor"
		{
			match(25);
			
			      field = new ReturnClause.AncestorField();
			  
			break;
		}
		case 26: // "author"
		{
			match(26);
			
			      field = new ReturnClause.AuthorField();
			  
			break;
		}
		case 27: // "comment"
		{
			match(27);
			
			      field = new ReturnClause.CommentField();
			  
			break;
		}
		case 28: // "csid"
		{
			match(28);
			
			      field = new ReturnClause.ChangeSetField();
			  
			break;
		}
		case 29: // "isBinary"
		{
			match(29);
			
			      field = new ReturnClause.IsBinaryField();
			  
			break;
		}
		case 30: // "isDeleted"
		{
			match(30);
			
			    field = new ReturnClause.IsDeletedField();
			
			break;
		}
		case 31: // "isAdded"
		{
			match(31);
			
			    field = new ReturnClause.IsAddedField();
			
			break;
		}
		case 32: // "isMoved"
		{
			match(32);
			
			    field = new ReturnClause.IsMovedField();
			
			break;
		}
		case 33: // "isCopied"
		{
			match(33);
			
			    field = new ReturnClause.IsCopiedField();
			
			break;
		}
		case 34: // "totalLines"
		{
			match(34);
			
			      field = new ReturnClause.TotalLinesField();
			  
			break;
		}
		case 35: // "linesAdded"
		{
			match(35);
			
			      field = new ReturnClause.LinesAddedField();
			  
			break;
		}
		case 36: // "linesRemoved"
		{
			match(36);
			
			      field = new ReturnClause.LinesRemovedField();
			  
			break;
		}
		case 37: // "tags"
		{
			match(37);
			
			      field = new ReturnClause.TagsField();
			  
			break;
		}
		case 38: // "reviews"
		{
			match(38);
			
			      field = new ReturnClause.ReviewsField();
			  
			break;
		}
		case 39: // "p4:jobsFixed"
		{
			match(39);
			
			      field = new ReturnClause.P4JobsFixedField();
			  
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1)) {
		case 40: // "as"
		{
			match(40);
			name=word();
			
			    field.setColumnName(name);
			
			break;
		}
		case EOF:
		case 18:
		case COMMA:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		return field;
	}
	
	/**
	 * Conjunction level: a comma and "and" are interchangeable here. "author = a, path like x" and
	 * "author = a and path like x" build the same AndClause.
	 */
	public final Clause  clauses2() throws RecognitionException, TokenStreamException {
		Clause ret;
		
		
		    Clause c = null;
		    AndClause r = null;
		    ret = r = new AndClause();
		
		
		c=clause();
		
		              r.addClause(c);
		          
		{
		_loop25:
		do {
			if ((LA(1)==COMMA||LA(1)==42)) {
				{
				switch ( LA(1)) {
				case COMMA:
				{
					match(COMMA);
					break;
				}
				case 42: // "and"
				{
					match(42);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				c=clause();
				
				                  r.addClause(c);
				              
			}
			else {
				break _loop25;
			}
			
		} while (true);
		}
		return ret;
	}
	
	/**
	 * Cases that one token can decide are dispatched directly. Keywords that start several
	 * constructs ("between", "after", "before", "is", "in") fall to the default branch, which also
	 * looks at LA(2). For example, "before tag v1" goes to taggedRangeClause and "before review
	 * CR-1" goes to reviewClause.
	 */
	public final Clause  clause() throws RecognitionException, TokenStreamException {
		Clause c;
		
		
		{
		switch ( LA(1)) {
		case 12: // "date"
		{
			c=dateClause();
			break;
		}
		case 23: // "path"
		{
			c=pathClause();
			break;
		}
		case 26: // "author"
		{
			c=authorClause();
			break;
		}
		case 27: // "comment"
		{
			c=commentClause();
			break;
		}
		case 28: // "csid"
		{
			c=csidClause();
			break;
		}
		case LPAREN:
		{
			// Parentheses re-enter clauses(), so grouping can override precedence: "(a or b) and
			// c" builds And[Or[...], c].
			match(LPAREN);
			c=clauses();
			match(RPAREN);
			break;
		}
		case 45: // "not"
		{
			c=notClause();
			break;
		}
		case 59: // "content"
		{
			c=contentClause();
			break;
		}
		case 60: // "addedLine"
		{
			c=addedLineClause();
			break;
		}
		case 61: // "removedLine"
		{
			c=removedLineClause();
			break;
		}
		case 62: // "p4:jobid"
		{
			c=p4JobIdClause();
			break;
		}
		case 63: // "modified"
		case 64: // "added"
		case 65: // "deleted"
		case 66: // "on"
		{
			c=onBranchClause();
			break;
		}
		case 68: // "tagged"
		{
			c=taggedClause();
			break;
		}
		case 76: // "reviewed"
		{
			c=reviewedClause();
			break;
		}
		default:
			// "between tags" / "after tag" / "before tag"
			if ((LA(1)==69||LA(1)==70||LA(1)==72) && (LA(2)==37||LA(2)==71)) {
				c=taggedRangeClause();
			}
			// "is head"
			else if ((LA(1)==73) && (LA(2)==74)) {
				c=headClause();
			}
			// "is deleted" / "is dead"
			else if ((LA(1)==73) && (LA(2)==65||LA(2)==75)) {
				c=deadClause();
			}
			// "is added"
			else if ((LA(1)==73) && (LA(2)==64)) {
				c=addedClause();
			}
			// "in ..." / "before ..." review forms
			else if ((LA(1)==49||LA(1)==72) && (LA(2)==41||LA(2)==77||LA(2)==78)) {
				c=reviewClause();
			}
		else {
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		return c;
	}
	
	/**
	 * "not" applies only to the single clause() after it, so it binds tighter than and/or. "not a
	 * and b" builds And[Not[a], b]. To negate more, use parentheses: "not (a and b)".
	 */
	public final Clause  notClause() throws RecognitionException, TokenStreamException {
		Clause c;
		
		
		    Clause sub = null;
		
		
		match(45); // "not"
		sub=clause();
		
		        c = new NotClause(sub);
		    
		return c;
	}
	
	public final Clause  pathClause() throws RecognitionException, TokenStreamException {
		Clause c;
		
		
		    String           w = null;
		    boolean op = false;
		    boolean glob = true;
		
		
		match(23); // "path"
		{
		switch ( LA(1)) {
		case 45: // "not"
		{
			match(45);
			
			      op = true;
			  
			break;
		}
		case 46:
		case EQ:
		case EQEQ:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1)) {
		case 46: // "like"
		{
			match(46);
			break;
		}
		case EQ:
		case EQEQ:
		{
			{
			switch ( LA(1)) {
			case EQ:
			{
				match(EQ);
				break;
			}
			case EQEQ:
			{
				match(EQEQ);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			glob = false;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		w=word();
		
		        c = new PathClause(w, glob, op);
		    
		return c;
	}
	
	/**
	 * Comparison operators map to codes: = and == give 1, != gives 2, < gives 3, <= gives 4, >
	 * gives 5 and >= gives 6. The tagged clause uses the same codes. The "in" form builds a range
	 * in which "[" or "]" makes an end inclusive and "(" or ")" makes it exclusive. For example,
	 * "date in [A, B)" includes A and excludes B. The parser does not check that the minimum is
	 * before the maximum.
	 */
	public final Clause  dateClause() throws RecognitionException, TokenStreamException {
		Clause c;
		
		
		    long             d1 = 0;
		    long             d2 = 0;
		    int op = 1;
		    DateRangeClause  drc = null;
		    DateClause       dc = null;
		
		
		match(12); // "date"
		{
		switch ( LA(1)) {
		case EQEQ:
		case EQ:
		case NEQ:
		case GT:
		case GTE:
		case LT:
		case LTE:
		{
			{
			switch ( LA(1)) {
			case EQEQ:
			{
				match(EQEQ);
				
				        op = 1;
				    
				break;
			}
			case EQ:
			{
				match(EQ);
				
				        op = 1;
				    
				break;
			}
			case GT:
			{
				match(GT);
				
				        op = 5;
				    
				break;
			}
			case LT:
			{
				match(LT);
				
				        op = 3;
				    
				break;
			}
			case LTE:
			{
				match(LTE);
				
				        op = 4;
				    
				break;
			}
			case GTE:
			{
				match(GTE);
				
				        op = 6;
				    
				break;
			}
			case NEQ:
			{
				match(NEQ);
				
				        op = 2;
				    
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			d1=dateExpression();
			
			
			      c = dc = new DateClause(d1, op);
			  
			break;
		}
		case 49: // "in"
		{
			match(49);
			
			      c = drc = new DateRangeClause();
			  
			{
			switch ( LA(1)) {
			case LPAREN:
			{
				match(LPAREN);
				
				      drc.setMinInclusive(false);
				  
				break;
			}
			case LBRACK:
			{
				match(LBRACK);
				
				      drc.setMinInclusive(true);
				  
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			d1=dateExpression();
			
			      drc.setMin(d1);
			  
			match(COMMA);
			d2=dateExpression();
			
			      drc.setMax(d2);
			  
			{
			switch ( LA(1)) {
			case RPAREN:
			{
				match(RPAREN);
				
				      drc.setMaxInclusive(false);
				  
				break;
			}
			case RBRACK:
			{
				match(RBRACK);
				
				      drc.setMaxInclusive(true);
				  
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		return c;
	}
	
	/**
	 * Both forms yield a list of author names for AuthorsClause. "author = x" wraps x in a
	 * one-element list, and "author in (a, b)" collects a and b through wordList().
	 */
	public final Clause  authorClause() throws RecognitionException, TokenStreamException {
		Clause c;
		
		
		    String  s = null;
		    List    l = null;
		
		
		match(26); // "author"
		{
		switch ( LA(1)) {
		case EQ:
		{
			match(EQ);
			s=word();
			
			      l = new ArrayList(1);
			      l.add(s);
			  
			break;
		}
		case 49: // "in"
		{
			match(49);
			match(LPAREN);
			l=wordList();
			match(RPAREN);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		
		      c = new AuthorsClause(l);
		  
		return c;
	}
	
	/**
	 * "comment =" requires a string literal. "matches" accepts any word. REMATCH requires a string
	 * literal that is compiled as a regex. An invalid pattern becomes a RecognitionException
	 * carrying the regex error message, so a bad regex is reported like a syntax error.
	 */
	public final Clause  commentClause() throws RecognitionException, TokenStreamException {
		Clause c;
		
		
		    String         s = null;
		
		
		match(27); // "comment"
		{
		switch ( LA(1)) {
		case EQ:
		{
			match(EQ);
			s=string();
			
			      c = new CommentExactMatchClause(s);
			  
			break;
		}
		case 57: // "matches"
		{
			match(57);
			s=word();
			
			      c = new CommentClause(s);
			  
			break;
		}
		case REMATCH:
		{
			match(REMATCH);
			s=string();
			
			    try {
			        c = new CommentRegexClause(Pattern.compile(s));
			    } catch(PatternSyntaxException e) {
			        throw new RecognitionException(e.getMessage());
			    }
			
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		return c;
	}
	
	/**
	 * This rule and the removedLine and content rules share one shape: keyword, "matches", word.
	 * Each passes the word unchanged to its clause.
	 */
	public final Clause  addedLineClause() throws RecognitionException, TokenStreamException {
		Clause c;
		
		
		    String s = null;
		
		
		match(60); // "addedLine"
		match(57); // "matches"
		s=word();
		
		      c = new AddedLineClause(s);
		  
		return c;
	}
	
	public final Clause  removedLineClause() throws RecognitionException, TokenStreamException {
		Clause c;
		
		
		    String s = null;
		
		
		match(61); // "removedLine"
		match(57); // "matches"
		s=word();
		
		      c = new RemovedLineClause(s);
		  
		return c;
	}
	
	public final Clause  contentClause() throws RecognitionException, TokenStreamException {
		Clause c;
		
		
		    String s = null;
		
		
		match(59); // "content"
		match(57); // "matches"
		s=word();
		
		      c = new ContentClause(s);
		  
		return c;
	}
	
	/**
	 * Only a single "=" is accepted here. "csid == x" fails at match(EQ).
	 */
	public final Clause  csidClause() throws RecognitionException, TokenStreamException {
		Clause c;
		
		
		    String                  s = null;
		
		
		match(28); // "csid"
		match(EQ);
		s=word();
		
		      c = new CsidExactMatchClause(s);
		  
		return c;
	}
	
	/**
	 * At most one of the three flags is set, because the switch consumes one keyword at most. The
	 * case for "on" accepts a bare "on branch X", which builds OnBranchClause(X, false, false,
	 * false).
	 */
	public final Clause  onBranchClause() throws RecognitionException, TokenStreamException {
		Clause c;
		
		
		    boolean modified = false;
		    boolean added = false;
		    boolean deleted = false;
		    String  b = null;
		
		
		{
		switch ( LA(1)) {
		case 63: // "modified"
		{
			match(63);
			
			      modified = true;
			  
			break;
		}
		case 64: // "added"
		{
			match(64);
			
			      added = true;
			  
			break;
		}
		case 65: // "deleted"
		{
			match(65);
			
			      deleted = true;
			  
			break;
		}
		case 66:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		match(66); // "on"
		match(67); // "branch"
		b=word();
		
		      c = new OnBranchClause(b, modified, added, deleted);
		  
		return c;
	}
	
	public final Clause  taggedClause() throws RecognitionException, TokenStreamException {
		Clause c;
		
		
		    String           b = null;
		    // The default code 1 means "tagged v1" without an operator behaves like "tagged = v1".
		    int op = 1;
		
		
		match(68); // "tagged"
		{
		switch ( LA(1)) {
		case EQ:
		case EQEQ:
		{
			{
			switch ( LA(1)) {
			case EQ:
			{
				match(EQ);
				break;
			}
			case EQEQ:
			{
				match(EQEQ);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			
			      op = 1;
			  
			break;
		}
		case NEQ:
		{
			match(NEQ);
			
			    op = 2;
			
			break;
		}
		case LT:
		{
			match(LT);
			
			    op = 3;
			
			break;
		}
		case LTE:
		{
			match(LTE);
			
			    op = 4;
			
			break;
		}
		case GT:
		{
			match(GT);
			
			    op = 5;
			
			break;
		}
		case GTE:
		{
			match(GTE);
			
			    op = 6;
			
			break;
		}
		case WORD:
		case DATE:
		case STRING_LITERAL:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		b=word();
		
		      c = new TaggedClause(b, op);
		  
		return c;
	}
	
	/**
	 * "between tags" sets both tags, each with bracket-controlled inclusivity. "after tag X" sets
	 * only the start and makes it exclusive. "before tag X" sets only the end and makes it
	 * exclusive. In the one-sided forms the other bound is never set.
	 */
	public final Clause  taggedRangeClause() throws RecognitionException, TokenStreamException {
		Clause c;
		
		
		String t = null;
		TaggedRangeClause tc = new TaggedRangeClause();
		c = tc;
		
		
		switch ( LA(1)) {
		case 69: // "between"
		{
			match(69);
			match(37); // "tags"
			{
			switch ( LA(1)) {
			case LPAREN:
			{
				match(LPAREN);
				
				      tc.setStartInclusive(false);
				  
				break;
			}
			case LBRACK:
			{
				match(LBRACK);
				
				      tc.setStartInclusive(true);
				  
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			t=word();
			
			      tc.setStartTag(t);
			  
			match(COMMA);
			t=word();
			
			      tc.setEndTag(t);
			  
			{
			switch ( LA(1)) {
			case RPAREN:
			{
				match(RPAREN);
				
				      tc.setEndInclusive(false);
				  
				break;
			}
			case RBRACK:
			{
				match(RBRACK);
				
				      tc.setEndInclusive(true);
				  
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			break;
		}
		case 70: // "after"
		{
			match(70);
			match(71); // "tag"
			t=word();
			
			      tc.setStartTag(t);
			      tc.setStartInclusive(false);
			  
			break;
		}
		case 72: // "before"
		{
			match(72);
			match(71); // "tag"
			t=word();
			
			      tc.setEndTag(t);
			      tc.setEndInclusive(false);
			  
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return c;
	}
	
	/**
	 * "on" followed by a branch word is optional. When it is absent, br stays null. The follow set
	 * is every token that may come after a clause, so "is head and path like x" parses.
	 */
	public final Clause  headClause() throws RecognitionException, TokenStreamException {
		Clause c;
		
		
		    String br = null;
		
		
		match(73); // "is"
		match(74); // "head"
		{
		switch ( LA(1)) {
		case EOF:
		case 10:
		case 15:
		case 18:
		case COMMA:
		case 22:
		case 41:
		case 42:
		case RPAREN:
		{
			break;
		}
		case 66: // "on"
		{
			match(66);
			br=word();
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		
		      c = new HeadClause(br);
		  
		return c;
	}
	
	/**
	 * "is deleted" and "is dead" are synonyms that build the same StateClause.isDeleted() clause.
	 */
	public final Clause  deadClause() throws RecognitionException, TokenStreamException {
		Clause c;
		
		
		match(73); // "is"
		{
		switch ( LA(1)) {
		case 65: // "deleted"
		{
			match(65);
			break;
		}
		case 75: // "dead"
		{
			match(75);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		
		      c = StateClause.isDeleted();
		
		return c;
	}
	
	public final Clause  addedClause() throws RecognitionException, TokenStreamException {
		Clause c;
		
		
		match(73); // "is"
		match(64); // "added"
		
		    c = StateClause.isAdded();
		
		return c;
	}
	
	/**
	 * Unlike comment's regex form, the pattern here is a word(), so it may be unquoted. An invalid
	 * pattern is likewise converted into a RecognitionException.
	 */
	public final Clause  p4JobIdClause() throws RecognitionException, TokenStreamException {
		Clause c;
		
		
		    String                  jobId = null;
		
		
		match(62); // "p4:jobid"
		{
		switch ( LA(1)) {
		case EQ:
		{
			match(EQ);
			jobId=word();
			
			      c = new P4FixesClause(jobId);
			  
			break;
		}
		case REMATCH:
		{
			match(REMATCH);
			jobId=word();
			
			    try {
			        c = new P4FixesRegexClause(Pattern.compile(jobId));
			    } catch(PatternSyntaxException e) {
			        throw new RecognitionException(e.getMessage());
			    }
			  
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		return c;
	}
	
	/**
	 * in and before record whether revisions in a review, before a review, or both ("in or
	 * before") match. "review X" sets permaid and leaves metaStates null. "any" leaves permaid
	 * null and filters by review state instead.
	 */
	public final Clause  reviewClause() throws RecognitionException, TokenStreamException {
		Clause c;
		
		
		    boolean in = false;
		    boolean before = false;
		    String           permaid = null;
		    EnumSet<StateManager.MetaState> metaStates = null;
		
		
		switch ( LA(1)) {
		case 49: // "in"
		{
			match(49);
			
			      in = true;
			  
			{
			switch ( LA(1)) {
			case 41: // "or"
			{
				match(41);
				match(72); // "before"
				
				      before = true;
				  
				break;
			}
			case 77:
			case 78:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			break;
		}
		case 72: // "before"
		{
			match(72);
			
			      before = true;
			  
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		{
		switch ( LA(1)) {
		case 77: // "review"
		{
			match(77);
			permaid=word();
			break;
		}
		case 78: // "any"
		{
			
			      // Set before the optional state list is parsed. Plain "any review" therefore
			      // matches every MetaState, and an explicit list such as "any open, draft review"
			      // replaces the full set.
			      metaStates = EnumSet.allOf(StateManager.MetaState.class);
			  
			match(78);
			{
			switch ( LA(1)) {
			case 79:
			case 80:
			case 81:
			{
				metaStates=metaStateList();
				break;
			}
			case 77:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			match(77); // "review"
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		
		      c = new ReviewClause(in, before, permaid, metaStates);
		  
		return c;
	}
	
	/**
	 * "reviewed" is shorthand that builds the same ReviewClause as "in or before any closed
	 * review": in and before are true, permaid is null, and the state set is {CLOSED}.
	 */
	public final Clause  reviewedClause() throws RecognitionException, TokenStreamException {
		Clause c;
		
		
		    EnumSet<StateManager.MetaState> metaStates = EnumSet.of(StateManager.MetaState.CLOSED);
		    c = new ReviewClause(true, true, null, metaStates);
		
		
		match(76); // "reviewed"
		return c;
	}
	
	protected final long  dateExpression() throws RecognitionException, TokenStreamException {
		Token  d = null;
		
		d = LT(1);
		match(DATE);
		// Relies on the lexer supplying DATE tokens as QueryLangLexer.DateToken instances that
		// carry an already-parsed long timestamp. The cast fails for any other token class.
		long ts = ((QueryLangLexer.DateToken) d).date;
		return ts;
	}
	
	/**
	 * Parses one or more comma-separated words into a new list, keeping their order and any
	 * duplicates. authorClause() calls it between parentheses.
	 */
	protected final List  wordList() throws RecognitionException, TokenStreamException {
		List l;
		
		
		    String s = null;
		    l = new ArrayList();
		
		
		s=word();
		
		            l.add(s);
		        
		{
		_loop51:
		do {
			if ((LA(1)==COMMA)) {
				match(COMMA);
				s=word();
				
				              l.add(s);
				          
			}
			else {
				break _loop51;
			}
			
		} while (true);
		}
		return l;
	}
	
	protected final String  string() throws RecognitionException, TokenStreamException {
		Token  str = null;
		
		str = LT(1);
		match(STRING_LITERAL);
		// Returns the lexer's stored value for the literal rather than the raw token text that
		// word() returns for WORD tokens.
		String w = ((QueryLangLexer.StringLiteralToken) str).value;
		return w;
	}
	
	/**
	 * Collecting into an EnumSet merges repeated states. "any open, open review" yields {OPEN}.
	 */
	protected final EnumSet<StateManager.MetaState>  metaStateList() throws RecognitionException, TokenStreamException {
		EnumSet<StateManager.MetaState> states;
		
		
		    states = EnumSet.noneOf(StateManager.MetaState.class);
		    StateManager.MetaState state;
		
		
		state=metaState();
		
		            states.add(state);
		        
		{
		_loop55:
		do {
			if ((LA(1)==COMMA)) {
				match(COMMA);
				state=metaState();
				
				              states.add(state);
				          
			}
			else {
				break _loop55;
			}
			
		} while (true);
		}
		return states;
	}
	
	protected final StateManager.MetaState  metaState() throws RecognitionException, TokenStreamException {
		StateManager.MetaState state;
		
		
		    state = null;
		
		
		{
		switch ( LA(1)) {
		case 79: // "draft"
		{
			match(79);
			
			      state = StateManager.MetaState.DRAFT;
			  
			break;
		}
		case 80: // "open"
		{
			match(80);
			
			      state = StateManager.MetaState.OPEN;
			  
			break;
		}
		case 81: // "closed"
		{
			match(81);
			
			      state = StateManager.MetaState.CLOSED;
			  
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		return state;
	}
	
	
	/**
	 * Indexed by token type, so position 4 is "select", which matches match(4) in query(). The
	 * constructors assign this array to tokenNames so that error messages can name tokens.
	 */
	public static final String[] _tokenNames = {
		"<0>",
		"EOF",
		"<2>",
		"NULL_TREE_LOOKAHEAD",
		"\"select\"",
		"\"revisions\"",
		"\"from\"",
		"\"dir\"",
		"\"directory\"",
		"\"where\"",
		"\"order\"",
		"\"by\"",
		"\"date\"",
		"\"asc\"",
		"\"desc\"",
		"\"group\"",
		"\"file\"",
		"\"changeset\"",
		"\"limit\"",
		"WORD",
		"COMMA",
		"\"offset\"",
		"\"return\"",
		"\"path\"",
		"\"revision\"",
		"\"ancestor\"",
		"\"author\"",
		"\"comment\"",
		"\"csid\"",
		"\"isBinary\"",
		"\"isDeleted\"",
		"\"isAdded\"",
		"\"isMoved\"",
		"\"isCopied\"",
		"\"totalLines\"",
		"\"linesAdded\"",
		"\"linesRemoved\"",
		"\"tags\"",
		"\"reviews\"",
		"\"p4:jobsFixed\"",
		"\"as\"",
		"\"or\"",
		"\"and\"",
		"LPAREN",
		"RPAREN",
		"\"not\"",
		"\"like\"",
		"EQ",
		"EQEQ",
		"\"in\"",
		"LBRACK",
		"RBRACK",
		"LT",
		"LTE",
		"GT",
		"GTE",
		"NEQ",
		"\"matches\"",
		"REMATCH",
		"\"content\"",
		"\"addedLine\"",
		"\"removedLine\"",
		"\"p4:jobid\"",
		"\"modified\"",
		"\"added\"",
		"\"deleted\"",
		"\"on\"",
		"\"branch\"",
		"\"tagged\"",
		"\"between\"",
		"\"after\"",
		"\"tag\"",
		"\"before\"",
		"\"is\"",
		"\"head\"",
		"\"dead\"",
		"\"reviewed\"",
		"\"review\"",
		"\"any\"",
		"\"draft\"",
		"\"open\"",
		"\"closed\"",
		"DATE",
		"STRING_LITERAL",
		"WS",
		"STRING_PART",
		"HEX_DIGITS_4",
		"HEX_DIGIT",
		"THING",
		"DIGIT",
		"DIGITS",
		"DIGIT2_",
		"DIGIT2",
		"DIGIT4",
		"DATE_SEP",
		"TIME_SEP",
		"DATETIME",
		"DATECONSTANT",
		"DURATION"
	};
	
	}
